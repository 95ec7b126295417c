/*
 * Groups device-control helpers around one Context: prompting for Bluetooth, scheduling a
 * repeating wake-up alarm that broadcasts to AlarmReceiver, starting the background service,
 * checking and requesting SMS and location permissions, showing a dialog and sending SMS commands.
 * State is shared through SessionManager preferences: the "service" flag makes startBackgraound
 * run once until the preferences are cleared, while the operator choice and selected device steer
 * Bluetooth and SMS. The alarm PendingIntent is built once in the constructor so start and cancel
 * address the same alarm. Methods that cast the context to Activity need an Activity, not an
 * application or service context.
 */
package hence.techsoft.Helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;

import hence.techsoft.reciever.AlarmReceiver;
import hence.techsoft.services.BackgroundService;

import java.util.Calendar;

public class Robot {
    private final Context context;
    private final PendingIntent pendingIntent;
    private BluetoothAdapter mBluetoothAdapter;
    private SessionManager sessionManager;

    public Robot(Context context) {
        this.context = context;
        sessionManager = new SessionManager(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with an intent for AlarmReceiver identifies the alarm, so a Robot built
        // in another place can cancel an alarm this one started.
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
    }

    public void CheckBluetooth() {

        if (!mBluetoothAdapter.isEnabled()) {
            // An unset operator defaults to "GSM", so the settings screen opens only when a
            // non-GSM operator has been chosen and Bluetooth is off.
            if (!sessionManager.getString(Sessions.Selected_Operator, "GSM").equals("GSM")) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                ((Activity) context).startActivity(intent);
            }
        }
    }

    public void startBackgraound() {
        // The flag lives in preferences, so after the first run later calls do nothing, even
        // across app restarts, until resetSession clears it.
        if (!sessionManager.getBoolean("service", false)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
            // Hour and minute are set to their current values, so only seconds change; at
            // 14:37:42.500 the start becomes 14:37:00.500, already past, so the first alarm fires
            // promptly.
            cal.set(Calendar.SECOND, 00);

            Log.e("Service ", cal.get(Calendar.HOUR_OF_DAY) + "----" + cal.get(Calendar.MINUTE) + "----" + cal.get(Calendar.SECOND));
            start(cal.getTimeInMillis());
            sessionManager.setBoolean("service", true);
            context.startService(new Intent(context, BackgroundService.class));
            Log.e("Service Intent", "start");
        }

    }

    public void start(long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // INTERVAL_FIFTEEN_MINUTES / 15 is 60000 ms, a one-minute period; being inexact, the
        // system may shift or batch deliveries.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15, pendingIntent);
        Log.e("Alarm", "start");

    }

    public void cancel() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        Log.e("Alarm", "stop");
    }

    public boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
        int result1 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int result2 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS);
        int result3 = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);

        // True only when all four permissions are granted; any single denial gives false.
        if (result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public void requestForSpecificPermission() {
        // Request code 101 comes back to the Activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(((Activity) context), new String[]{
                Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS
        }, 101);
    }

    public void showAlert(String heading, String content, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so only the button can close the dialog.
        builder.setCancelable(false);
        builder.setTitle(heading).setMessage(content).setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void sendSMS(String msg) {
        SmsManager smgr = SmsManager.getDefault();
        // The recipient number comes from the saved selected device, so setSelectedDevice must
        // have been called first; no sent or delivery intents are passed, so no send result is
        // reported.
        smgr.sendTextMessage(sessionManager.getSelectedDevices().getDevice(), null, msg, null, null);
    }
}
