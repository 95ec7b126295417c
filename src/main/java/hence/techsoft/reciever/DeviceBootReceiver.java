/*
 * After boot, schedules a repeating wake-up alarm that delivers a broadcast to AlarmReceiver about
 * once a minute, starting at the current minute. Each delivery runs the time-matched switch on and
 * off checks.
 */
package hence.techsoft.reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // Set the alarm here.
                Intent intent_service = new Intent(context, AlarmReceiver.class);
                // Request code 0 with no flags identifies this broadcast to AlarmManager.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent_service, 0);
                Calendar curent_time = Calendar.getInstance();
                curent_time.setTimeInMillis(System.currentTimeMillis());
                curent_time.set(Calendar.HOUR_OF_DAY, curent_time.get(Calendar.HOUR_OF_DAY));
                curent_time.set(Calendar.MINUTE, curent_time.get(Calendar.MINUTE));
                curent_time.set(Calendar.SECOND, 0);
                Log.e("RECIVER", "Alarm Set(boot)");
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP wakes the device, and the 60 000 ms interval is inexact, so the
                // system may shift or batch deliveries.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, curent_time.getTimeInMillis(), 1000 * 60, pendingIntent);
        }
    }

}
