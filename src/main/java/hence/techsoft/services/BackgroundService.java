/*
 * A started-only service that, while alive, logs the wall-clock time on each system minute tick.
 * tickReceiver is registered in onCreate and also from a timer task. onDestroy cancels the timer
 * and unregisters the receiver.
 */
package hence.techsoft.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {
    static final String LOGGING_TAG = "Back service";
    private DataBaseHelper dataBaseHelper;
    private SessionManager sessionManager;
    private Timer mTimer;

    /**
     * Each run registers tickReceiver with a TIME_TICK filter, on the Timer's own background
     * thread.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Log.e("SERVICE:","start");
            registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only while started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(LOGGING_TAG, "DemoService.onCreate()");
        sessionManager = new SessionManager(getApplicationContext());
        dataBaseHelper = new DataBaseHelper(getApplicationContext());

        mTimer = new Timer();
        // The first run comes after one second and then repeats every second until the timer is
        // cancelled.
        mTimer.schedule(timerTask, 1000, 1000);
        // ACTION_TIME_TICK reaches only receivers registered at runtime, and it arrives once per
        // minute.
        registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    BroadcastReceiver tickReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();

            // Only the tick action is handled; the time is logged as, for example, "02:05 PM".
            if (strAction.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                String formattedDate = sdf.format(new Date());
                Log.e("TIME:",formattedDate+"");
            }


        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further timer runs before the receiver is removed.
        mTimer.cancel();
        unregisterReceiver(tickReceiver);
    }


}
