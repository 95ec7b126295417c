/*
 * Wraps one private SharedPreferences file named "Sessions" that holds login details, the selected
 * device, simple flags and Gson-serialized lists. Keys come from the Sessions constants or from
 * caller strings. Setters using apply write to disk asynchronously, while the list setters and
 * setDevice use commit and block until written. Every instance reads the same file, so a value
 * written through one instance is visible to others.
 */
package hence.techsoft.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import hence.techsoft.Models.DeviceIdModel;
import hence.techsoft.Models.SwitchTypeModel;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SessionManager {

    private final SharedPreferences sharedPreferences;
    /**
     * One editor is reused for the life of this object; each setter stages its values and flushes
     * them immediately.
     */
    private final SharedPreferences.Editor editor;
    Context context;


    public SessionManager(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("Sessions", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.apply();
    }

    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Writes all credentials and the logged-in flag in a single apply, so they land together.
     */
    public void setSession(String username, String password, String userID,String customerid) {

        editor.putString(Sessions.UserName, username);
        editor.putString(Sessions.PassWord, password);
        editor.putString(Sessions.UserID, userID);
        editor.putString(Sessions.CustomerID, customerid);
        editor.putBoolean(Sessions.IsLog_In, true);
        editor.apply();
    }

    public void setSelectedDevice(DeviceIdModel s) {
        Gson gson = new Gson();
        String json = gson.toJson(s);
        editor.putString(Sessions.Selected_Device, json);
        editor.apply();
    }

    public DeviceIdModel getSelectedDevices() {
        Gson gson = new Gson();
        // When no device was saved the empty default makes Gson return null, so callers must
        // handle a null device.
        String json = sharedPreferences.getString(Sessions.Selected_Device, "");
        return gson.fromJson(json, DeviceIdModel.class);


    }

    /**
     * Clears the whole file, including the "service" flag Robot relies on and every stored list.
     */
    public void resetSession() {
        editor.clear();
        editor.apply();
    }

    public void setDevice(String key, String value) {
        editor.putString(key, value);
        // commit blocks until the value is written, unlike the apply used by setString.
        editor.commit();
    }

    public String getDevice(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public void setSwitchesList(String key, ArrayList<SwitchTypeModel> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.commit();

    }

    public ArrayList<SwitchTypeModel> getSwitchesList(String key) {
        Gson gson = new Gson();
        // A missing key gives a null string, for which Gson returns null, not an empty list.
        String json = sharedPreferences.getString(key, null);
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // SwitchTypeModel objects instead of generic maps.
        Type type = new TypeToken<ArrayList<SwitchTypeModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }


    public void setDevicesList(String key, ArrayList<DeviceIdModel> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.commit();

    }

    public ArrayList<DeviceIdModel> getDevicesList(String key) {
        Gson gson = new Gson();
        String json = sharedPreferences.getString(key, null);
        // Same pattern as getSwitchesList: a missing key yields null, otherwise a list of
        // DeviceIdModel.
        Type type = new TypeToken<ArrayList<DeviceIdModel>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public void setSwitchesNumber(String key, ArrayList<String> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.commit();

    }

    public ArrayList<String> getSwitchesNumbert(String key) {
        Gson gson = new Gson();
        // Returns null when nothing was stored under the key.
        String json = sharedPreferences.getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
