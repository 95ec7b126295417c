/*
 * Robolectric tests of MainActivity and its switch panel in SMS mode, after signIn against a local
 * AccountServer. Commands are checked through the last message the shadowed SmsManager sent,
 * switch state through DataBaseHelper, and stored choices through SessionManager. editTo and
 * openPanel drive the edit dialog and the panel fragment, idling the main looper so posted work
 * and fragment transactions run before the assertions. The signed-in account has two devices, 11
 * and 12, with 11 selected first.
 */
package hence.techsoft;

import static hence.techsoft.Support.pick;
import static hence.techsoft.Support.signIn;
import static hence.techsoft.Support.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;
import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.Models.DeviceIdModel;

/** The main screen and its switch panel, by SMS: devices, editing, logging out, the transport, emergency off, timers, permissions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AccountServer server;
    private SessionManager session;
    private MainActivity main;

    @Before
    public void setUp() {
        server = Support.startServer();
        session = new SessionManager(RuntimeEnvironment.getApplication());
        // Every test starts signed in, so the account's devices, switch types and seeded rows are
        // already stored.
        main = signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShadowSmsManager.TextSmsParams lastSms() {
        // Null while no message has been sent in the test.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Opens the edit dialog for the selected device, types the number and confirms; the dialog's
     * view is the EditText itself.
     */
    private AlertDialog editTo(String number) {
        main.findViewById(R.id.tv_edit_devices).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(edit).getView();
        input.setText(number);
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the confirm starts before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return edit;
    }

    @Test
    public void showsTheCustomerAndDevicesAndStoresThePickedOne() {
        assertEquals("CUST1001", ((TextView) main.findViewById(R.id.tv_customerId)).getText().toString());
        Spinner spinner = main.findViewById(R.id.sp_devices);
        assertEquals(2, spinner.getCount());
        // The first device is selected and stored before the user picks anything.
        assertEquals("11", session.getSelectedDevices().getDevice_Id());
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Barn", session.getSelectedDevices().getName());

        // A fresh MainActivity restores the stored choice, so its spinner opens on position 1.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_devices)).getSelectedItemPosition());
        assertEquals("Barn", session.getSelectedDevices().getName());
    }

    @Test
    public void editingTheNumberGoesThroughTheServerAndRebuildsTheSpinner() {
        AlertDialog edit = editTo("+919811111111");
        // The prompt names the current number of the selected device.
        assertEquals("Edit Device ID +919800000011", shadowOf(edit).getMessage().toString());
        // The new number is stored only after the server accepts it, so the test polls. The
        // spinner's adapter then holds the new number, and the loading view is hidden.
        waitFor(() -> "+919811111111".equals(session.getDevice("11", "")));
        assertEquals(View.GONE, main.findViewById(R.id.avi_loading).getVisibility());
        Spinner spinner = main.findViewById(R.id.sp_devices);
        assertEquals("+919811111111", ((DeviceIdModel) spinner.getAdapter().getItem(0)).getDevice());
    }

    @Test
    public void editFailures() {
        EditText input = (EditText) shadowOf(editTo("")).getView();
        // An empty number is refused on the spot with a field error, and the loading view is not
        // left showing.
        assertEquals("enter Device ID", input.getError().toString());
        assertEquals(View.GONE, main.findViewById(R.id.avi_loading).getVisibility());

        // Rewrites the selected device's ID from 11 to 99 inside its stored text, so the server
        // rejects the update.
        session.setString(Sessions.Selected_Device, session.getString(Sessions.Selected_Device, "").replace("\"11\"", "\"99\""));
        editTo("+919800000000");
        waitFor(() -> "Update Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(View.GONE, main.findViewById(R.id.avi_loading).getVisibility());

        // With no active network, the alert is there without waiting, and the loading view is
        // hidden again.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editTo("+919800000000");
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, main.findViewById(R.id.avi_loading).getVisibility());
    }

    @Test
    public void aRefusedRefreshOffersRetryWhichHidesTheLoadingViewOnSuccess() {
        // A wrong stored password makes the refresh after the edit fail with the
        // invalid-credentials alert. Restoring it and pressing Retry completes the update.
        session.setString(Sessions.PassWord, "changed");
        editTo("+919822222222");
        waitFor(() -> "Invalid Username or Password".equals(Support.alertMessage()));
        session.setString(Sessions.PassWord, "farm123");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry
        waitFor(() -> "+919822222222".equals(session.getDevice("11", "")));
        // Retry repeats the refresh, and its success also hides the loading view.
        assertEquals(View.GONE, main.findViewById(R.id.avi_loading).getVisibility());
    }

    @Test
    public void logOutClearsTheSessionAndSwitchesAndOpensSignIn() {
        // Logging out clears the logged-in flag and the switch rows, starts LoginActivity and
        // finishes this screen.
        main.findViewById(R.id.tv_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(session.getBoolean(Sessions.IsLog_In, false));
        assertFalse(new DataBaseHelper(main).check("11", "1"));
    }

    @Test
    public void choosingBluetoothSendsSwapBySmsToTheDevice() {
        // Choosing Bluetooth stores "BLE" and sends SWAP by SMS to the selected device's number.
        main.findViewById(R.id.rdo_bluetooth).performClick();
        assertEquals("BLE", session.getString(Sessions.Selected_Operator, ""));
        assertEquals("+919800000011", lastSms().getDestinationAddress());
        assertEquals("SWAP", lastSms().getText());
        main.findViewById(R.id.rdo_gsm).performClick();
        assertEquals("GSM", session.getString(Sessions.Selected_Operator, ""));
    }

    @Test
    public void emergencyStoresAllOffAndSendsAllofBySms() {
        DataBaseHelper db = new DataBaseHelper(main);
        // Switch 2 is on for both devices. The emergency button turns it off only for the selected
        // device 11 and leaves 12 on.
        db.update("11", "2", "true");
        db.update("12", "2", "true");
        main.findViewById(R.id.btn_emergency).performClick();
        assertEquals("+919800000011", lastSms().getDestinationAddress());
        assertEquals("ALLOF", lastSms().getText());
        assertEquals("Emergency Off", ShadowToast.getTextOfLatestToast());
        assertFalse(db.isChecked("11", "2"));
        assertTrue(db.isChecked("12", "2"));
    }

    private DialogFragment openPanel() {
        main.findViewById(R.id.iv_openSwitches).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("switch dialog");
    }

    @Test
    public void thePanelShowsTheRowsAndTogglingSendsTheCommand() {
        // Switch 3 is set on in the database before opening, so the panel must show it checked
        // while switch 1 stays off.
        new DataBaseHelper(main).update("11", "3", "true");
        Dialog panel = openPanel().getDialog();
        assertEquals("Pump House", ((TextView) panel.findViewById(R.id.device)).getText().toString());
        assertEquals("off", ((TextView) panel.findViewById(R.id.ontime1)).getText().toString());
        // The panel reads each row's state, its time text and the switch type's image from
        // storage.
        assertTrue(((Switch) panel.findViewById(R.id.sw3_on_off)).isChecked());
        assertFalse(((Switch) panel.findViewById(R.id.sw1_on_off)).isChecked());
        assertNotNull(((android.widget.ImageView) panel.findViewById(R.id.iv_image1)).getDrawable());

        // Each toggle stores the new state and sends SW, the switch number, then ON or OF.
        panel.findViewById(R.id.sw1_on_off).performClick();
        assertEquals("SW1ON", lastSms().getText());
        assertEquals("+919800000011", lastSms().getDestinationAddress());
        assertTrue(new DataBaseHelper(main).isChecked("11", "1"));
        panel.findViewById(R.id.sw3_on_off).performClick();
        assertEquals("SW3OF", lastSms().getText());
        assertFalse(new DataBaseHelper(main).isChecked("11", "3"));

        // All off sends ALLOF, clears the rows and shows the panel again as a new dialog under the
        // same tag.
        panel.findViewById(R.id.tv_all_off).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALLOF", lastSms().getText());
        assertEquals("ALL OFF", ShadowToast.getTextOfLatestToast());
        assertFalse(new DataBaseHelper(main).isChecked("11", "1"));
        DialogFragment fresh = (DialogFragment) main.getFragmentManager().findFragmentByTag("switch dialog");
        assertTrue(fresh.getDialog().isShowing());
        assertNotSame(panel, fresh.getDialog());

        // The back arrow dismisses the panel and removes its fragment.
        fresh.getDialog().findViewById(R.id.back_arrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getFragmentManager().findFragmentByTag("switch dialog"));
    }

    @Test
    public void aRefreshFromTheDatabaseSendsNothingAndLeavesTogglingWorking() {
        Dialog panel = openPanel().getDialog();
        DataBaseHelper db = new DataBaseHelper(main);
        db.update("11", "1", "true");
        db.update("11", "2", "true");
        // The database-update broadcast moves the switches to the stored states without sending
        // any SMS.
        main.sendBroadcast(new Intent("alicon.update.database"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Switch) panel.findViewById(R.id.sw2_on_off)).isChecked());
        assertNull(lastSms());

        // A second refresh with no change must still leave the switches responding: the tap on
        // switch 3 sends SW3ON and stores it.
        main.sendBroadcast(new Intent("alicon.update.database")); // nothing changed
        shadowOf(Looper.getMainLooper()).idle();
        panel.findViewById(R.id.sw3_on_off).performClick();
        assertEquals("SW3ON", lastSms().getText());
        assertTrue(db.isChecked("11", "3"));
    }

    @Test
    public void rowTimersAreStoredAsTwelveHourText() {
        Dialog panel = openPanel().getDialog();
        panel.findViewById(R.id.lnr_setTime2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 14:05 and 0:30, picked with the positive button, are stored and shown as "2:05 PM" and
        // "12:30 AM".
        pick(main, "on time", DialogInterface.BUTTON_POSITIVE, 14, 5);
        pick(main, "off time", DialogInterface.BUTTON_POSITIVE, 0, 30);

        DataBaseHelper db = new DataBaseHelper(main);
        assertEquals("2:05 PM", db.ONTime("11", "2"));
        assertEquals("12:30 AM", db.OFFTime("11", "2"));
        assertEquals("2:05 PM", ((TextView) panel.findViewById(R.id.ontime2)).getText().toString());
        assertEquals("12:30 AM", ((TextView) panel.findViewById(R.id.offtime2)).getText().toString());

        panel.findViewById(R.id.lnr_setTime2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button clears the time, storing and showing "off" in its place.
        pick(main, "on time", DialogInterface.BUTTON_NEUTRAL, 0, 0);
        pick(main, "off time", DialogInterface.BUTTON_NEUTRAL, 0, 0);
        assertEquals("off", db.ONTime("11", "2"));
        assertEquals("off", db.OFFTime("11", "2"));
        assertEquals("off", ((TextView) panel.findViewById(R.id.offtime2)).getText().toString());
    }

    @Test
    public void turningThePhoneWhileTimesArePickedKeepsThemAndThePanelWorking() {
        // Built here so the screen can be recreated, as on a rotation, between the on-time and
        // off-time pickers.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        openPanel().getDialog().findViewById(R.id.lnr_setTime2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main = screen.recreate().get();
        pick(main, "on time", DialogInterface.BUTTON_POSITIVE, 14, 5);
        main = screen.recreate().get();
        pick(main, "off time", DialogInterface.BUTTON_POSITIVE, 0, 30);
        // After two recreations, the panel fragment holds the picked times and its all-off still
        // works.
        Dialog panel = ((DialogFragment) main.getFragmentManager().findFragmentByTag("switch dialog")).getDialog();
        assertEquals("2:05 PM", ((TextView) panel.findViewById(R.id.ontime2)).getText().toString());
        assertEquals("12:30 AM", ((TextView) panel.findViewById(R.id.offtime2)).getText().toString());
        panel.findViewById(R.id.tv_all_off).performClick();
        assertEquals("ALL OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPermissionsAreAskedForUntilAllAreGranted() {
        // onCreate asks for the missing permissions with request code 101, SEND_SMS among them.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.SEND_SMS));
        // The system's answer, as Activity.dispatchActivityResult takes it: both denied
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", 101, Activity.RESULT_OK, answer);
        // With both denied, the activity asks again, so a new request replaces the first.
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        // Once every permission asked for is granted, a new activity requests nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }
}
