package hence.techsoft;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import accountserver.AccountServer;
import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.reciever.AlarmReceiver;
import hence.techsoft.services.BackgroundService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Scheduled switching, the alarm after boot, the background service, the switches screen, and the rules of the switch rows and the alarm's passes. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private Application app;
    private DataBaseHelper db;
    /**
     * Shadow of the system alarm manager, used both to read what the code scheduled and to fire
     * those alarms by hand.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DataBaseHelper(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Starts each test with no last SMS, so assertNull(lastSms()) means this test sent none.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** Waits past the last seconds of a minute, so that a time set now is still due when the alarm runs. */
    private static Calendar now() throws InterruptedException {
        // The remainder is the position within the current minute in ms. Above 57000 fewer than
        // three seconds remain: at 58200 it sleeps in 100 ms steps until the next minute starts
        // near 0, so a time taken now is still current when the receiver checks it.
        while (System.currentTimeMillis() % 60000 > 57000) {
            Thread.sleep(100);
        }
        return Calendar.getInstance();
    }

    private static String nowText() throws InterruptedException {
        // Gives times such as "6:05 PM", with no leading zero on the hour, the same form the tests
        // store with setTimeON and setTimeOFF.
        return new SimpleDateFormat("h:mm a").format(now().getTime());
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private long updates() {
        // Counts the broadcasts with the update action sent in this test, one for each database
        // change the code announced.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "alicon.update.database".equals(i.getAction())).count();
    }

    /**
     * Expects exactly one alarm, repeating every 60000 ms (one minute), whose PendingIntent names
     * AlarmReceiver.
     */
    private void assertOneMinuteAlarmToTheReceiver() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(60000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aTimerSetOnThePanelSwitchesItsSwitchWhenTheAlarmComes() throws Exception {
        AccountServer server = Support.startServer();
        MainActivity main = Support.signIn();
        // Only the sign-in needs the server; the rest of the test runs with it stopped.
        server.stop();
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // A second tick, yet the check below still expects exactly one alarm.
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertOneMinuteAlarmToTheReceiver();

        main.findViewById(R.id.iv_openSwitches).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment panel = (DialogFragment) main.getFragmentManager().findFragmentByTag("switch dialog");
        // Opens the time pickers for switch 4, the switch that the SMS and database checks below
        // refer to.
        panel.getDialog().findViewById(R.id.lnr_setTime4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Calendar now = now();
        // The on time is set to the current minute, so the alarm fired below finds it due; the off
        // picker is closed with its neutral button, not the positive one.
        Support.pick(main, "on time", DialogInterface.BUTTON_POSITIVE, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        Support.pick(main, "off time", DialogInterface.BUTTON_NEUTRAL, 0, 0);

        // Firing the alarm by hand takes the place of the minute passing and delivers its intent
        // to AlarmReceiver.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // One due on time gives an SMS of the form SW<n>ON to the selected device's number, the
        // row marked checked and one update broadcast.
        assertEquals("SW4ON", lastSms().getText());
        assertEquals("+919800000011", lastSms().getDestinationAddress());
        assertTrue(db.isChecked("11", "4"));
        assertEquals(1, updates());
        assertTrue(((Switch) panel.getDialog().findViewById(R.id.sw4_on_off)).isChecked()); // the open panel redrew
    }

    @Test
    public void bootArmsTheSameAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast alone, with no sign-in, must leave the same single one-minute alarm.
        assertOneMinuteAlarmToTheReceiver();
    }

    @Test
    public void theServiceLogsTheTimeAtEachTickUntilItIsDestroyed() throws InterruptedException {
        AccountServer server = Support.startServer();
        MainActivity main = Support.signIn();
        server.stop();
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService(); // the main screen's tick starts the service
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Built from the intent that started the service; create() runs only onCreate, not
        // onStartCommand.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The first line logged under that tag must look like "05:30 PM": a two-digit hour and
        // minute, then AM or PM.
        assertTrue(ShadowLog.getLogsForTag("TIME:").get(0).msg.matches("\\d\\d:\\d\\d [AP]M"));

        service.destroy();
        Thread.sleep(1500); // past the timer's next run
        // Cleared so that only a line written after destroy would be found.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("TIME:").isEmpty());
    }

    @Test
    public void theSwitchesScreenShowsItsLayout() {
        SwitchesActivity screen = Robolectric.buildActivity(SwitchesActivity.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The first child of the content frame's first view must be the title text.
        assertEquals("Switches", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /**
     * Seeds switches 1 to 5 for the device, all unchecked with both times "off", then sets that
     * device and number on the session; after two calls the second device is the one set.
     */
    private void rows(String device, String number) {
        for (int n = 1; n <= 5; n++) {
            db.create(device, String.valueOf(n), "false", "off", "off");
        }
        new SessionManager(app).setDevice(device, number);
    }

    @Test
    public void rowsAreKeptPerDeviceAndSwitch() {
        // Two devices with the same switch numbers, so the checks show that a row is found by
        // device and switch together.
        rows("11", "+1");
        rows("12", "+2");
        db.update("11", "2", "true");
        db.update("12", "3", "true");
        db.setTimeON("11", "2", "6:00 AM");
        db.setTimeOFF("11", "2", "7:00 AM");
        assertTrue(db.isChecked("11", "2"));
        assertFalse(db.isChecked("11", "3"));
        // Switch 2 is on for device 11 only, so an update on one device leaves the other
        // untouched.
        assertFalse(db.isChecked("12", "2"));
        assertEquals("6:00 AM", db.ONTime("11", "2"));
        assertEquals("off", db.ONTime("12", "2"));
        assertEquals("7:00 AM", db.OFFTime("11", "2"));

        // Emergency off turns off switch 2 of device 11 but leaves switch 3 of device 12 on.
        db.Emergency("11", "off");
        assertFalse(db.isChecked("11", "2"));
        assertTrue(db.isChecked("12", "3"));

        // After reset even device 12's switch reads false and device 11's on time is back to
        // "off".
        db.reset();
        assertFalse(db.check("12", "3"));
        assertEquals("off", db.ONTime("11", "2"));
    }

    @Test
    public void theAlarmSendsOnlyToSwitchesNotAlreadyInThatState() throws Exception {
        rows("11", "+919800000011");
        String now = nowText();
        // Switch 1 is already on and due on; switch 2 is already off and due off; neither changes
        // state, so no SMS and no update are expected.
        db.update("11", "1", "true");
        db.setTimeON("11", "1", now);
        db.setTimeOFF("11", "2", now);
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(lastSms());
        assertEquals(0, updates());
        assertTrue(db.isChecked("11", "1"));
        assertFalse(db.isChecked("11", "2"));
    }

    @Test
    public void aSwitchDueOnAndOffInOneMinuteIsTurnedOnThenOff() throws Exception {
        rows("11", "+919800000011");
        String now = nowText();
        db.setTimeON("11", "3", now);
        // Both times fall in the same minute: two updates follow, and the last SMS is the off
        // message, so the on time is handled before the off time.
        db.setTimeOFF("11", "3", now);
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals("SW3OF", lastSms().getText());
        assertEquals("+919800000011", lastSms().getDestinationAddress());
        assertEquals(2, updates());
        assertFalse(db.isChecked("11", "3"));
    }

    @Test
    public void overBluetoothTheAlarmOnlyStores() throws Exception {
        rows("12", "+919800000012");
        // With BLE as the operator the due switch is still stored as on with one update broadcast,
        // but no SMS is sent.
        new SessionManager(app).setString(Sessions.Selected_Operator, "BLE");
        db.setTimeON("12", "5", nowText());
        new AlarmReceiver().onReceive(app, new Intent());
        assertNull(lastSms());
        assertTrue(db.isChecked("12", "5"));
        assertEquals(1, updates());
    }
}
