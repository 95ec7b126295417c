/*
 * On each alarm, formats the current time as a clock string and uses it to query the database for
 * switches due on and switches due off. For each due row whose checked state differs from the
 * target, it texts the device an SWnON or SWnOF command when the selected operator is GSM. It then
 * writes the new state back and broadcasts alicon.update.database.
 */
package hence.techsoft.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.util.Log;

import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    private SessionManager sessionManager;
    private DataBaseHelper dataBaseHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The h:mm a pattern keeps minutes but drops seconds and the leading zero, so 14:05
        // becomes "2:05 PM"; both database queries receive this exact text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");
        Calendar curent_time = Calendar.getInstance();
        curent_time.setTimeInMillis(System.currentTimeMillis());
        curent_time.set(Calendar.HOUR_OF_DAY, curent_time.get(Calendar.HOUR_OF_DAY));
        curent_time.set(Calendar.MINUTE, curent_time.get(Calendar.MINUTE));
        curent_time.set(Calendar.SECOND, 0);
        String currentDateTimeString = simpleDateFormat.format(curent_time.getTimeInMillis());
        Log.e("RECIVER ", curent_time.get(Calendar.HOUR_OF_DAY) + "----" + curent_time.get(Calendar.MINUTE));

        // The helpers are rebuilt on each delivery from the context passed in.
        sessionManager=new SessionManager(context);
        dataBaseHelper = new DataBaseHelper(context);
        if (currentDateTimeString != null) {
            Cursor cursor = dataBaseHelper.onDevice(currentDateTimeString);
            // One intent is reused for every update broadcast in both loops.
            Intent intent_update = new Intent("alicon.update.database");
            // moveToFirst returns false on an empty cursor, so with no due rows nothing is sent,
            // updated or broadcast.
            if (cursor.moveToFirst()) {
                do {
                    Log.e("DeviceService", cursor.getString(cursor.getColumnIndex("device")));
                    // A switch is turned on only where isChecked reports false for this device and
                    // switch; rows already checked are skipped.
                    if (!dataBaseHelper.isChecked(cursor.getString(cursor.getColumnIndex("device")), cursor.getString(cursor.getColumnIndex("switch")))) {
                        // The operator setting defaults to "GSM" when unset; with any other value
                        // the state is still updated and broadcast, but no SMS goes out.
                        if (sessionManager.getString(Sessions.Selected_Operator,"GSM").equals("GSM")) {
                            Log.e("SERV_GSM", cursor.getString(cursor.getColumnIndex("device")));
                            // The destination is the number stored for this device name, or "" if
                            // none; the text is, for example, "SW3ON" for switch 3.
                            SmsManager.getDefault().sendTextMessage(sessionManager.getDevice(cursor.getString(cursor.getColumnIndex("device")), ""), null, "SW" + cursor.getString(cursor.getColumnIndex("switch")) + "ON", null, null);
                        }
                        dataBaseHelper.update(cursor.getString(cursor.getColumnIndex("device")), cursor.getString(cursor.getColumnIndex("switch")), "true");
                        context.sendBroadcast(intent_update);
                    }
                } while (cursor.moveToNext());
            }
            // Closed before the second query runs, so only one cursor is open at a time.
            cursor.close();
            Cursor cursor1 = dataBaseHelper.offDevice(currentDateTimeString);
            Log.e("Time+count", currentDateTimeString + "----" + cursor1.getCount());
            if (cursor1.moveToFirst()) {
                do {
                    Log.e("DeviceService", cursor1.getString(cursor1.getColumnIndex("device")));
                    // Mirror of the on path: only rows that are currently checked are turned off
                    // and then stored as "false".
                    if (dataBaseHelper.isChecked(cursor1.getString(cursor1.getColumnIndex("device")), cursor1.getString(cursor1.getColumnIndex("switch")))) {
                        if (sessionManager.getString(Sessions.Selected_Operator,"GSM").equals("GSM")) {
                            //GSM
                            Intent intent1 = new Intent("com.jmr.tech.sendSMs");
                            intent1.putExtra("num", sessionManager.getDevice(cursor1.getString(cursor1.getColumnIndex("device")), ""));
                            intent1.putExtra("sms", "SW" + cursor1.getString(cursor1.getColumnIndex("switch")) + "OF");
                            context.sendBroadcast(intent1);
                            // The off command ends in OF, for example "SW3OF".
                            SmsManager.getDefault().sendTextMessage(sessionManager.getDevice(cursor1.getString(cursor1.getColumnIndex("device")), ""), null, "SW" + cursor1.getString(cursor1.getColumnIndex("switch")) + "OF", null, null);

                        }
                        dataBaseHelper.update(cursor1.getString(cursor1.getColumnIndex("device")), cursor1.getString(cursor1.getColumnIndex("switch")), "false");
                        context.sendBroadcast(intent_update);
                    }
                } while (cursor1.moveToNext());
            }
            cursor1.close();
        }
    }

}
