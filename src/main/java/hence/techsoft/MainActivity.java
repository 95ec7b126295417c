/*
 * Home screen for controlling a stored device by SMS (GSM) or by a Bluetooth serial link, chosen
 * with a radio group and kept in SessionManager as the operator. onCreate creates the helpers,
 * registers a Bluetooth-state receiver and a once-a-minute tick receiver, builds the views from
 * session data and attaches BluetoothSPP listeners. Commands such as the emergency off and the
 * switch dialog's messages go out through robot.sendSMS or sendBLE, depending on the stored
 * operator. Editing a device number posts it to the server, then getLogin downloads the device
 * list again, stores it in the session and rebuilds the spinner. Both receivers are registered in
 * onCreate and unregistered in onDestroy.
 */
package hence.techsoft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;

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
import hence.techsoft.Helper.Robot;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.Models.DeviceIdModel;
import hence.techsoft.adapters.DevicesAdapter;
import hence.techsoft.dialogs.PairedDevicesDialog;
import hence.techsoft.dialogs.SwitchListDialog;
import hence.techsoft.interfaces.OnBluetoothSelectListener;
import hence.techsoft.interfaces.OnSwitchDialogListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the listener for clicks, radio changes, spinner selection, the paired-devices
 * dialog and the switch dialog, so every callback reads and writes the same session, Bluetooth and
 * dialog fields.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, OnBluetoothSelectListener, OnSwitchDialogListener {

    private BluetoothAdapter mBluetoothAdapter;

    private Button emergency;
    private DataBaseHelper dataBaseHelper;
    private LinearLayout loadingView;
    private ArrayList<DeviceIdModel> Devices;
    private TextView logout, editDevice, customerId;
    private ImageView iv_openSwitches;
    private Spinner deviceSpinner;
    private SessionManager sessionManager;
    private Robot robot;
    private PairedDevicesDialog devicesDialog;
    private SwitchListDialog switchDialog;
    private BluetoothSPP bt;
    private ProgressDialog progressDialog;
    private RadioGroup radioGroup;
    private DevicesAdapter devicesAdapter;
    /**
     * Keeps the BluetoothSPP service in step with the adapter. Turning the adapter off disconnects
     * and stops the service. Turning it on starts the service only if none is running and the
     * stored operator is BLE, the same test onStart uses.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches neither case, so the broadcast is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("Bluetooth", "off");
                        bt.disconnect();
                        bt.stopService();

                        break;

                    case BluetoothAdapter.STATE_ON:
                        if (!bt.isServiceAvailable()) {
                            // With no operator stored, the default "BLE" here counts as Bluetooth,
                            // while initUI's default "GSM" checks the GSM radio.
                            if (sessionManager.getString(Sessions.Selected_Operator, "BLE").equals("BLE") && mBluetoothAdapter.isEnabled()) {
                                bt.setupService();
                                bt.startService(false);
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bt = new BluetoothSPP(MainActivity.this);
        devicesDialog = new PairedDevicesDialog();
        devicesDialog.setOnBluetoothPairedListener(this);
        dataBaseHelper = new DataBaseHelper(MainActivity.this);
        // sessionManager must exist before initUI, which reads the customer ID and operator from
        // it.
        sessionManager = new SessionManager(MainActivity.this);
        robot = new Robot(MainActivity.this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered for the life of the activity; onDestroy unregisters it.
        registerReceiver(mReceiver, filter);
        // The answer arrives in onRequestPermissionsResult under request code 101.
        if (!robot.checkIfAlreadyhavePermission()) {
            robot.requestForSpecificPermission();
        }


        // initUI must run before setListener, which dereferences the views it finds.
        initUI();
        setListener();
        // indexOf returns -1 when the selected device is not in the stored list, and the spinner
        // then keeps the first item; setSelection comes after setDeviceSpinner sets the adapter.
        int index = sessionManager.getDevicesList(Sessions.Devices_list).indexOf(sessionManager.getSelectedDevices());
        setDeviceSpinner();
        deviceSpinner.setSelection(index);
        // ACTION_TIME_TICK fires once a minute and can only be received by a receiver registered
        // in code, as here.
        registerReceiver(tickReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
        // Incoming Bluetooth data is only logged; nothing in this screen parses it.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {

                Log.e("MSG,", message);
            }
        });

        // Service state changes are only logged.
        bt.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            public void onServiceStateChanged(int state) {
                if (state == BluetoothState.STATE_CONNECTED) {
                    Log.e("Bluetooth State", "Do something when successfully connected");
                } else if (state == BluetoothState.STATE_CONNECTING) {
                    Log.e("Bluetooth State", "Do something when device is waiting for connection");
                } else if (state == BluetoothState.STATE_LISTEN) {
                    Log.e("Bluetooth State", "Do something when device is waiting for connection");
                } else if (state == BluetoothState.STATE_NONE) {
                    Log.e("Bluetooth State", "Do something when device don't have any connection");
                }
            }
        });

        // hideProgress here closes the non-cancelable dialog that onPairedClick opens, once a
        // connection succeeds or fails.
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            @Override
            public void onDeviceDisconnected() {
                robot.showAlert(null, "Device Disconnected", "ok");
            }

            @Override
            public void onDeviceConnectionFailed() {
                hideProgress();
                robot.showAlert(null, "Device Connection Failed", "ok");
            }

            @Override
            public void onDeviceConnected(String name, String address) {
                showToast(name + " Connected");
                hideProgress();
            }
        });

    }

    /**
     * Builds a new adapter from the list stored in the session on each call, so the spinner
     * reflects whatever setDevicesList last saved; called from onCreate and after a refresh in
     * getLogin.
     */
    private void setDeviceSpinner() {
        devicesAdapter = new DevicesAdapter(MainActivity.this, R.layout.custom_spinner_devices, R.id.tv_device, sessionManager.getDevicesList(Sessions.Devices_list));
        deviceSpinner.setAdapter(devicesAdapter);
    }

    private void setListener() {
        logout.setOnClickListener(this);
        editDevice.setOnClickListener(this);
        emergency.setOnClickListener(this);
        iv_openSwitches.setOnClickListener(this);
        radioGroup.setOnCheckedChangeListener(this);
        deviceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * The dialog cannot be cancelled (set in initUI), so it stays up until a connection callback
     * calls hideProgress.
     */
    private void showProgress(String deviceName) {
        progressDialog.setMessage("Connecting  to " + deviceName);
        progressDialog.show();
    }

    /**
     * The isShowing check lets connection callbacks call this even when no progress dialog is up.
     */
    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The radio is checked here, before setListener attaches onCheckedChanged, so restoring the
     * stored operator does not send a SWAP command.
     */
    private void initUI() {
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setCancelable(false);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        iv_openSwitches = (ImageView) findViewById(R.id.iv_openSwitches);
        loadingView = (LinearLayout) findViewById(R.id.avi_loading);
        deviceSpinner = (Spinner) findViewById(R.id.sp_devices);
        customerId = (TextView) findViewById(R.id.tv_customerId);
        customerId.setText(sessionManager.getString(Sessions.CustomerID, ""));
        logout = (TextView) findViewById(R.id.tv_logout);
        editDevice = (TextView) findViewById(R.id.tv_edit_devices);
        emergency = (Button) findViewById(R.id.btn_emergency);
        RadioButton rdo_gsm = (RadioButton) findViewById(R.id.rdo_gsm);
        RadioButton rdo_bluetooth = (RadioButton) findViewById(R.id.rdo_bluetooth);
        // A click listener on the Bluetooth radio fires on every tap, even when it is already
        // checked, so the paired-devices dialog can be opened again; onCheckedChanged fires only
        // on a change.
        rdo_bluetooth.setOnClickListener(this);
        if (sessionManager.getString(Sessions.Selected_Operator, "GSM").equals("GSM")) {
            rdo_gsm.setChecked(true);
        } else {
            rdo_bluetooth.setChecked(true);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // 101 is taken to be the code used by robot.requestForSpecificPermission; a denial
            // asks again, with no limit. Empty results mean the request was interrupted, as when
            // the screen is recreated while it is pending, and the pending request still answers.
            case 101:
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    robot.requestForSpecificPermission();
                }
                return;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Connects with the intent returned for REQUEST_CONNECT_DEVICE only on RESULT_OK; a
        // cancelled picker does nothing.
        if (requestCode == BluetoothState.REQUEST_CONNECT_DEVICE) {
            if (resultCode == Activity.RESULT_OK)
                bt.connect(data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rdo_bluetooth:
                // The isVisible check keeps repeated taps from showing the same dialog fragment
                // twice, and it opens only while the adapter is enabled.
                if (!devicesDialog.isVisible()) {
                    if (mBluetoothAdapter.isEnabled()) {
                        devicesDialog.show(getFragmentManager(), "pairedDevices");
                    }
                }

                break;
            case R.id.tv_edit_devices:
                showEditDeiceDialog();
                break;
            case R.id.btn_emergency:
                // Records the selected device as off in the local database before sending ALLOF on
                // the current channel; a missing operator defaults to GSM here.
                dataBaseHelper.Emergency(sessionManager.getSelectedDevices().getDevice_Id(), "off");
                if (sessionManager.getString(Sessions.Selected_Operator, "GSM").equals("GSM")) {
                    robot.sendSMS("ALLOF");

                } else {
                    // The Bluetooth form of the command ends with a carriage return; the SMS form
                    // has none.
                    sendBLE("ALLOF\r");

                }
                showToast("Emergency Off");
                break;
            case R.id.tv_logout:
                // Clears stored session and local database, then opens the login screen; finish
                // removes this screen so Back does not return to it.
                sessionManager.resetSession();
                dataBaseHelper.reset();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
                break;
            case R.id.iv_openSwitches:
                // A new dialog instance is built on every open, with this activity as its
                // listener.
                switchDialog = new SwitchListDialog();
                switchDialog.setOnSwitchDialogLaistener(this);
                switchDialog.show(getFragmentManager(), "switch dialog");

                break;
        }
    }

    private void showEditDeiceDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        final EditText input = new EditText(MainActivity.this);
        // Message and input both start from the selected device's current number, so the user
        // edits the existing value.
        alert.setMessage("Edit Device ID " + sessionManager.getSelectedDevices().getDevice());
        alert.setTitle("Old Device ID ");
        input.setText(sessionManager.getSelectedDevices().getDevice());
        alert.setView(input);
        alert.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String deviceName = input.getText().toString();
                if (deviceName.length() == 0) {
                    input.requestFocus();
                    input.setError("enter Device ID");
                } else {
                    if (deviceName.length() > 0) {
                        // The request runs only when a connected network exists; the loading view
                        // shown here is hidden by editDeviceJson's callbacks.
                        if (isNetworkAvailable()) {
                            loadingView.setVisibility(View.VISIBLE);
                            editDeviceJson(deviceName);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            alertDialogBuilder.setTitle("No Internet Connection");
                            alertDialogBuilder.setMessage("Please turn on Internet.");
                            alertDialogBuilder.setCancelable(true);
                            alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Posts the selected device's ID and the new number. On a response with success true it
     * refreshes the device list through getLogin; a false flag, an unparsable body or a network
     * error shows an alert without retry.
     */
    private void editDeviceJson(final String deviceName) {
        StringRequest strRequest = new StringRequest(Request.Method.POST, Apis.Edit_Devices,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingView.setVisibility(View.GONE);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Log.e("response", jsonResponse.toString());
                            // getBoolean throws JSONException when the key is missing, so such a
                            // response takes the catch path below.
                            if (jsonResponse.getBoolean("success")) {
                                getLogin(Apis.Login_Api);
                            } else {
                                showError("Update Failed", "Please Try again", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError("Update Failed", "Please Try again", false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingView.setVisibility(View.GONE);
                        if (error instanceof TimeoutError) {
                            showError("Response Failed", "Server is not responding.", false);
                        } else {
                            showError("Error", error.getMessage(), false);
                        }
                    }
                }
        ) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("DeviceID", sessionManager.getSelectedDevices().getDevice_Id());
                params.put("DeviceNo", deviceName);
                return params;
            }

        };
        // Queued on the shared Volley queue under a tag, so it runs off the main thread and its
        // callbacks come back on it.
        AppController.getInstance().addToRequestQueue(strRequest, "jason-request");
    }

    /**
     * retry true gives a Retry button that repeats the login; false gives a plain ok.
     */
    private void showError(String title, String message, final boolean retry) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        if (retry) {
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Shows the loading view again because every getLogin callback path hides it.
                    loadingView.setVisibility(View.VISIBLE);
                    getLogin(Apis.Login_Api);
                }
            });
        } else {
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        // A network callback can arrive after the screen has begun finishing; showing a dialog
        // then would fail, so the alert is skipped.
        if (!isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    private void sendBLE(String command) {
        // Without a connected device address the command is dropped with no message to the user.
        if (bt.getConnectedDeviceAddress() != null) {
            // Wraps the command in a fixed header laid out like a modem's +CMT incoming-SMS
            // notice, with the customer ID as sender and a fixed timestamp field, then two spaces.
            // For customer ID C1 and ALLOF\r the text sent is +CMT: "C1","","<timestamp>"
            // ALLOF\r.
            bt.send("+CMT: \"" + sessionManager.getString(Sessions.CustomerID, "") +
                    "\",\"\",\"17/02/01,14:59:42+22\"  " + command, true);
        }
    }

    private void showToast(String s) {
        Toast.makeText(getApplicationContext(),
                s, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, not only at creation.
        robot.CheckBluetooth();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isServiceAvailable check keeps a running service from being set up again; the
        // operator and adapter checks match the STATE_ON case of mReceiver.
        if (!bt.isServiceAvailable()) {
            if (sessionManager.getString(Sessions.Selected_Operator, "BLE").equals("BLE") && mBluetoothAdapter.isEnabled()) {
                bt.setupService();
                bt.startService(false);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // The new operator is stored first, then SWAP goes out on the other channel. Picking GSM
        // while a Bluetooth link is up stores GSM and sends SWAP\r over Bluetooth; with no link,
        // sendBLE drops it. Picking Bluetooth sends SWAP by SMS.
        if (checkedId == R.id.rdo_gsm) {
            sessionManager.setString(Sessions.Selected_Operator, "GSM");
            sendBLE("SWAP\r");
        } else {
            sessionManager.setString(Sessions.Selected_Operator, "BLE");
            robot.CheckBluetooth();
            robot.sendSMS("SWAP");
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the list re-read from the session, which must be in the same order as
        // the one the adapter was built from; the chosen device is stored as selected.
        sessionManager.setSelectedDevice(sessionManager.getDevicesList(Sessions.Devices_list).get(position));
        Log.e("SELECTED", sessionManager.getDevicesList(Sessions.Devices_list).get(position).getDevice_Id());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Resets to the first item when no device is stored as selected.
        if (sessionManager.getSelectedDevices() == null) {
            deviceSpinner.setSelection(0);
        }
    }

    @Override
    public void onPairedClick(String name, final String address) {
        // The chosen MAC is stored before any link exists, and the current link is closed before
        // the new connection starts.
        sessionManager.setString(Sessions.Selected_BLEMAC, address);
        bt.disconnect();
        if (devicesDialog.isVisible()) {
            devicesDialog.dismiss();
        }
        showProgress(name);
        // new Handler() on the main thread posts to its looper, so connect runs on the main thread
        // 1500 ms later, after the disconnect above has been issued.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                bt.connect(address);
            }
        }, 1500);
    }

    @Override
    public void onPairDismiss() {

    }

    @Override
    public void OnBLESend(String message) {
        // Routes commands from the switch dialog through sendBLE, so they use the same header and
        // the same connected check.
        sendBLE(message);
    }

    @Override
    public void onSwitchOFF() {
        // Replaces the old dialog reference with a fresh instance that has this activity as its
        // listener, then shows it.
        switchDialog = null;
        switchDialog = new SwitchListDialog();
        switchDialog.setOnSwitchDialogLaistener(this);
        switchDialog.show(getFragmentManager(), "switch dialog");

    }

    /**
     * Posts the stored user name and password, then on success rebuilds the device list. Devices
     * is replaced at the start, so after a failed request it is empty while the stored session
     * list is unchanged. Every failure path offers Retry, which calls this again.
     */
    private void getLogin(String url) {
        Devices = new ArrayList<>();
        StringRequest strReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            Log.e("response", jsonResponse.toString());
                            try {
                                if (jsonResponse.getBoolean("success")) {
                                    JSONObject msg = jsonResponse.getJSONObject("msg");
                                    // A missing key throws JSONException, caught below, leaving
                                    // the old list and spinner in place and showing the error.
                                    JSONArray devicesArray = msg.getJSONArray("DeviceID");
                                    // Only checks that the response carries the switch types
                                    msg.getJSONArray("SwitchType");

                                    // Each entry needs ID, Device and Name. If the second of two
                                    // entries lacks Name, the first has already been passed to
                                    // setDevice, but setDevicesList is never reached, so the
                                    // stored list and spinner stay as they were.
                                    for (int i = 0; i < devicesArray.length(); i++) {
                                        JSONObject deviceobj = devicesArray.getJSONObject(i);
                                        DeviceIdModel model = new DeviceIdModel();
                                        model.setDevice_Id(deviceobj.getString("ID"));
                                        model.setDevice(deviceobj.getString("Device"));
                                        model.setName(deviceobj.getString("Name"));

                                        Devices.add(model);
                                        sessionManager.setDevice(deviceobj.getString("ID"), deviceobj.getString("Device"));

                                    }
                                    // The list must be saved before setDeviceSpinner, because the
                                    // adapter is built from the session copy, not from Devices.
                                    sessionManager.setDevicesList(Sessions.Devices_list, Devices);

                                    loadingView.setVisibility(View.GONE);
                                    setDeviceSpinner();


                                } else {

                                    loadingView.setVisibility(View.GONE);
                                    // A false success flag is reported as bad credentials.
                                    showError("Refresh Failed", "Invalid Username or Password", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingView.setVisibility(View.GONE);
                                showError("Refresh Failed", "Please Try again", true);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadingView.setVisibility(View.GONE);
                            showError("Refresh Failed", "Please Try again", true);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingView.setVisibility(View.GONE);
                        // Timeout and no-connection errors get specific messages; other errors
                        // show Volley's own message.
                        if (error instanceof TimeoutError) {
                            showError("Response Failed", "Server is not responding.", true);
                        } else if (error instanceof NoConnectionError) {
                            showError("Response Failed", "No Internet Connection.", true);
                        } else {
                            showError("Error", error.getMessage(), true);
                        }


                    }
                }
        ) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("UserName", sessionManager.getString(Sessions.UserName, ""));
                params.put("Password", sessionManager.getString(Sessions.PassWord, ""));

                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(strReq, "json_request");

    }

    BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 means the action string equals ACTION_TIME_TICK, so
            // robot.startBackgraound runs about once a minute while the receiver is registered.
            if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                robot.startBackgraound();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are removed here; each registration pairs with
        // this single unregister.
        unregisterReceiver(mReceiver);
        unregisterReceiver(tickReceiver);

    }
}
