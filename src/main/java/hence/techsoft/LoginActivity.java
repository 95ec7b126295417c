/*
 * Signs a user in against the login API. On success it saves the reply's devices and switch types
 * through SessionManager, then asks the switch-data API once per device for its switch numbers and
 * seeds switch rows 1 to 5 in DataBaseHelper. onClick checks the fields and login posts the form.
 * store sends one getSwitches request per device, and the shared pendingDevices count decides when
 * the last reply stores the session and opens MainActivity. A session already marked as logged in
 * skips the form, and network failures from both requests go to one errorListener that shows an
 * alert.
 */
package hence.techsoft;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import hence.techsoft.Controller.AppController;
import hence.techsoft.Helper.Apis;
import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.Models.DeviceIdModel;
import hence.techsoft.Models.SwitchTypeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen and the app's start: stores the account's devices, switch types, switch numbers
 * and switch rows, then opens MainActivity. A stored session goes straight to MainActivity.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText userName, password;
    private SessionManager sessionManager;
    private DataBaseHelper dataBaseHelper;
    // Switch-number requests still to answer before MainActivity opens
    private int pendingDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(LoginActivity.this);
        dataBaseHelper = new DataBaseHelper(LoginActivity.this);
        // Returns before setContentView, so on this path the views stay unset and onClick is never
        // wired.
        if (sessionManager.getBoolean(Sessions.IsLog_In, false)) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        userName = (EditText) findViewById(R.id.et_username);
        password = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = userName.getText().toString();
        String pass = password.getText().toString();
        // Checks the name before the password, so with both empty only the user-name field gets
        // its error, and no request is sent.
        if (name.length() == 0) {
            userName.requestFocus();
            userName.setError("enter User Name");
        } else if (pass.length() == 0) {
            password.requestFocus();
            password.setError("enter Password");
        } else {
            login(name, pass);
        }
    }

    private void login(final String name, final String pass) {
        // The reply is read as text and parsed here. One whose "success" is false shows the
        // invalid-credentials alert. One that can't be parsed, including a malformed "msg" that
        // makes store throw, is only printed and leaves the screen as it is.
        StringRequest strReq = new StringRequest(Request.Method.POST, Apis.Login_Api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Log.e("response", jsonResponse.toString());
                            if (jsonResponse.getBoolean("success")) {
                                store(name, pass, jsonResponse.getJSONObject("msg"));
                            } else {
                                showError("Login Failed", "Invalid Username or Password");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener) {
            // Volley sends these pairs as the form-encoded POST body.
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("UserName", name);
                params.put("Password", pass);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "json_request");
    }

    /**
     * Stores the devices and switch types of the reply, then asks for each device's switch
     * numbers; the session itself is stored once the last of them has come back.
     */
    private void store(final String name, final String pass, final JSONObject msg) throws JSONException {
        // Each device is stored twice: in the list saved under Devices_list, and through setDevice
        // as its "Device" value keyed by its "ID", so it can be looked up by ID.
        JSONArray devicesArray = msg.getJSONArray("DeviceID");
        ArrayList<DeviceIdModel> devices = new ArrayList<>();
        for (int i = 0; i < devicesArray.length(); i++) {
            JSONObject deviceobj = devicesArray.getJSONObject(i);
            DeviceIdModel model = new DeviceIdModel();
            model.setDevice_Id(deviceobj.getString("ID"));
            model.setDevice(deviceobj.getString("Device"));
            model.setName(deviceobj.getString("Name"));
            devices.add(model);
            sessionManager.setDevice(deviceobj.getString("ID"), deviceobj.getString("Device"));
        }
        sessionManager.setDevicesList(Sessions.Devices_list, devices);

        JSONArray typesArray = msg.getJSONArray("SwitchType");
        ArrayList<SwitchTypeModel> types = new ArrayList<>();
        for (int i = 0; i < typesArray.length(); i++) {
            JSONObject typeobj = typesArray.getJSONObject(i);
            SwitchTypeModel model = new SwitchTypeModel();
            model.setSwitch_id(typeobj.getString("ID"));
            // The "Image" field is Base64 text, and the decoded bytes are what gets stored.
            model.setImgeBytes(Base64.decode(typeobj.getString("Image"), Base64.DEFAULT));
            types.add(model);
        }
        sessionManager.setSwitchesList(Sessions.Switch_list, types);

        // Deferred so the session, and with it the logged-in flag that onCreate checks, is written
        // only after every device's switch numbers are in. optString gives an empty string for a
        // missing field instead of throwing.
        final Runnable signedIn = new Runnable() {
            public void run() {
                sessionManager.setSession(name, pass, msg.optString("UserID"), msg.optString("CustomerID"));
                openMain();
            }
        };
        // With no devices nothing would ever count down, so the session is stored at once, and the
        // loop below has nothing to send.
        pendingDevices = devices.size();
        if (pendingDevices == 0) {
            signedIn.run();
        }
        for (DeviceIdModel device : devices) {
            getSwitches(device.getDevice_Id(), signedIn);
        }
    }

    private void getSwitches(final String deviceId, final Runnable signedIn) {
        StringRequest strReq = new StringRequest(Request.Method.POST, Apis.Switch_Data,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must hold a "Switch" array. Its entries are kept as
                            // strings under "Switch" plus the device ID, e.g. "Switch12" for
                            // device 12.
                            JSONArray switchArray = new JSONObject(response).getJSONArray("Switch");
                            ArrayList<String> numbers = new ArrayList<>();
                            for (int i = 0; i < switchArray.length(); i++) {
                                numbers.add(switchArray.getString(i));
                            }
                            sessionManager.setSwitchesNumber("Switch" + deviceId, numbers);
                            // Rows for switches 1 to 5 are created only when missing, so signing
                            // in again keeps states and times already stored. New rows start
                            // unchecked with both times "off".
                            for (int n = 1; n <= 5; n++) {
                                if (!dataBaseHelper.check(deviceId, String.valueOf(n))) {
                                    dataBaseHelper.create(deviceId, String.valueOf(n), "false", "off", "off");
                                }
                            }
                            // Volley delivers replies on the main thread, so the count needs no
                            // locking. With two devices, the first reply takes it from 2 to 1 and
                            // the second from 1 to 0, which stores the session. A reply that fails
                            // or can't be parsed never counts down, so the session is not stored.
                            if (--pendingDevices == 0) {
                                signedIn.run();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError("Login Failed", "No switches for device " + deviceId);
                        }
                    }
                }, errorListener) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("DeviceID", deviceId);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "json_request");
    }

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Timeouts and missing connections get fixed texts, and any other error shows its own
            // message.
            if (error instanceof TimeoutError) {
                showError("Response Failed", "Server is not responding.");
            } else if (error instanceof NoConnectionError) {
                showError("Response Failed", "No Internet Connection.");
            } else {
                showError("Error", error.getMessage());
            }
        }
    };

    /**
     * finish() takes the sign-in screen off the back stack, so Back from MainActivity doesn't
     * return here.
     */
    private void openMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    private void showError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Once openMain has called finish(), no dialog is shown, since the window is going away.
        if (!isFinishing()) {
            builder.create().show();
        }
    }
}
