/*
 * Keeps a local SQLite table with one row per device and switch pair, storing a checked flag and
 * on and off times, all as text. Rows are added by create, changed column by column through the
 * update setters, and read back by the lookups that take a device and switch. The time lookups
 * return live cursors of rows whose stored time equals a given string. Nothing enforces one row
 * per pair, so the single-row readers act on whichever matching row the query returns first.
 */
package hence.techsoft.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "UserDetails";
    /**
     * Table name shared by every query, insert, update and delete in this helper.
     */
    private static final String TABLE = "tabel";
    private static final String KEY_ID = "id";
    private static final String KEY_DEVIVES = "device";
    private static final String KEY_SWITCH = "switch";
    /**
     * Holds the flag as text; isChecked treats only the exact string "true" as on.
     */
    private static final String KEY_IS = "checked";
    private static final String KEY_ON = "on_time";
    private static final String KEY_OFF = "off_time";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private final Context context;
    SessionManager sessionManager;
    private static final String LOG = "DatabaseHelper";

    /**
     * No unique constraint on device plus switch, so repeated create calls for one pair add
     * duplicate rows.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE + "("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_DEVIVES + " TEXT,"
                    + KEY_SWITCH + " TEXT,"
                    + KEY_IS + " TEXT,"
                    + KEY_ON + " TEXT,"
                    + KEY_OFF + " TEXT"
                    + ")";

    // Selects the row of one switch of one device
    private static final String SELECT_DEVICE_SWITCH =
            "SELECT * FROM " + TABLE + " WHERE " + KEY_DEVIVES + " = ? AND " + KEY_SWITCH + " = ?";


    /**
     * The database file is not opened here; onCreate runs on the first getReadableDatabase or
     * getWritableDatabase call when the file does not exist yet.
     */
    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        sessionManager = new SessionManager(context);
        db.execSQL(CREATE_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all schedules and flags rather than migrating them, then rebuilds the
        // empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Returns true even when insert reports failure with -1, so the result cannot be used to
     * detect a failed insert.
     */
    public Boolean create(String device, String sw, String isChecked, String timeon, String timeOFF) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_DEVIVES, device);
        contentValues.put(KEY_SWITCH, sw);
        contentValues.put(KEY_IS, isChecked);
        contentValues.put(KEY_ON, timeon);
        contentValues.put(KEY_OFF, timeOFF);
        db.insert(TABLE, null, contentValues);
        return true;
    }


    /**
     * A missing row gives false, the same as a row whose flag is anything other than "true", for
     * example "false" or "TRUE".
     */
    public boolean isChecked(String device, String sw) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(SELECT_DEVICE_SWITCH, new String[]{String.valueOf(device), String.valueOf(sw)})) {
            if (cursor != null && cursor.moveToFirst()) {
                Log.e("COUNT", cursor.getString(cursor.getColumnIndex(KEY_IS)));
                if (cursor.getString(cursor.getColumnIndex(KEY_IS)).equals("true")) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Returns "off" when no row exists for the pair; a row inserted with a null on time returns
     * null instead.
     */
    public String ONTime(String device, String sw) {
        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor cursor = db.rawQuery(SELECT_DEVICE_SWITCH, new String[]{String.valueOf(device), String.valueOf(sw)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(KEY_ON));
            }
        }
        return "off";

    }

    public String OFFTime(String device, String sw) {
        SQLiteDatabase db = this.getReadableDatabase();

        try (Cursor cursor = db.rawQuery(SELECT_DEVICE_SWITCH, new String[]{String.valueOf(device), String.valueOf(sw)})) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(KEY_OFF));
            }
        }
        return "off";

    }

    /**
     * The caller owns the returned cursor and must close it. Matching is exact text equality, so a
     * stored "10:30" is not found by a query for "10:30:00".
     */
    public Cursor onDevice(String time) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE + " WHERE " + KEY_ON + " = ?", new String[]{String.valueOf(time)});

    }

    public Cursor offDevice(String time) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE + " WHERE " + KEY_OFF + " = ?", new String[]{String.valueOf(time)});

    }


    /**
     * Only reports whether at least one row exists for the pair; callers can use it before create
     * to avoid duplicates.
     */
    public boolean check(String device, String sw) {
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(SELECT_DEVICE_SWITCH, new String[]{String.valueOf(device), String.valueOf(sw)})) {

            if (cursor.getCount() == 0) {

                return false;
            }
            return true;
        }

    }

    /**
     * When no row matches, nothing changes and true is still returned.
     */
    public Boolean update(String device, String sw, String isChecked) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_IS, isChecked);
        db.update(TABLE, contentValues, KEY_DEVIVES + " = ?" + " AND " + KEY_SWITCH + " = ?", new String[]{device, sw});
        return true;

    }

    public Boolean setTimeON(String device, String sw, String timeon) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ON, timeon);
        db.update(TABLE, contentValues, KEY_DEVIVES + " = ?" + " AND " + KEY_SWITCH + " = ?", new String[]{device, sw});
        return true;

    }

    /**
     * Matches on device alone, so the flag is set for every switch of that device at once.
     */
    public Boolean Emergency(String device, String isChecked) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_IS, isChecked);
        db.update(TABLE, contentValues, KEY_DEVIVES + "= ?", new String[]{device});

        return true;

    }

    public Boolean setTimeOFF(String device, String sw, String timeoff) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_OFF, timeoff);
        db.update(TABLE, contentValues, KEY_DEVIVES + " = ?" + " AND " + KEY_SWITCH + " = ?", new String[]{device, sw});
        return true;

    }

    /**
     * Deletes rows but keeps the table; with AUTOINCREMENT, SQLite does not reuse earlier ids
     * after this.
     */
    public void reset() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE, null, null);
    }
}
