/*
 * Robolectric tests that drive MainActivity over a shadowed Bluetooth adapter with one bonded
 * device, after signIn against a server from Support.startServer. Each test makes the device
 * bonded and creates the RFCOMM socket. The assertions read what the app wrote from that socket's
 * output sink, and its input feeder plays the board's replies. Commands written to the link are
 * checked as the fixed header, then the command text, then "\r\r\n".
 */
package hence.techsoft;

import static hence.techsoft.Support.signIn;
import static hence.techsoft.Support.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import accountserver.AccountServer;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

/** The board on a serial link: choosing Bluetooth, connecting to a paired board, and the emergency off and switch panel over it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String HEADER = "+CMT: \"CUST1001\",\"\",\"17/02/01,14:59:42+22\"  ";

    private AccountServer server;
    private MainActivity main;
    private BluetoothAdapter adapter;
    private BluetoothDevice board;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        // Started before signIn so the sign-in requests have a server to answer them; tearDown
        // stops it after each test.
        server = Support.startServer();
        main = signIn();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        board = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(board).setName("Board");
        shadowOf(adapter).setBondedDevices(Collections.singleton(board));
        // The test holds this socket to read what the app writes and to feed replies, relying on
        // it being the one the app connects through.
        socket = board.createRfcommSocketToServiceRecord(SERIAL_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DialogFragment openPairedDevices() {
        main.findViewById(R.id.rdo_bluetooth).performClick();
        // Runs the posted fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("pairedDevices");
    }

    private void pair() {
        ListView list = openPairedDevices().getDialog().findViewById(R.id.ble_list);
        // Row 0 is built straight from the list's adapter and its pair button tapped. The bonded
        // device's MAC must then be stored as selected, and a progress dialog must show the
        // connecting text.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_pair).performClick();
        assertEquals("00:11:22:33:44:55", new SessionManager(main).getString(Sessions.Selected_BLEMAC, ""));
        assertEquals("Connecting  to Board", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Advances the main looper's clock by 1.5 s so that work posted with a delay after the tap
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private String written() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Reads every available byte, which drains the sink, so each call returns only what was
        // written since the previous one.
        return new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8);
    }

    @Test
    public void pairingConnectsAndCommandsGoOverTheLinkFramed() throws IOException {
        pair();
        // Polls, since the connection result is not there at once after idling; the progress
        // dialog must be closed by then.
        waitFor(() -> "Board Connected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.btn_emergency).performClick();
        // The emergency button now writes the all-off command over the link instead of by SMS.
        assertEquals(HEADER + "ALLOF\r\r\n", written());

        main.findViewById(R.id.iv_openSwitches).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment panel = (DialogFragment) main.getFragmentManager().findFragmentByTag("switch dialog");
        panel.getDialog().findViewById(R.id.sw2_on_off).performClick();
        assertEquals(HEADER + "SW2ON\r\r\n", written());
        panel.dismiss();

        // Bytes fed here are what the board sends. The app logs the line under the tag "MSG," with
        // its line ending kept.
        shadowOf(socket).getInputStreamFeeder().write("SW2 ON\r\n".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> !ShadowLog.getLogsForTag("MSG,").isEmpty());
        assertEquals("SW2 ON\r\n", ShadowLog.getLogsForTag("MSG,").get(0).msg);

        main.findViewById(R.id.rdo_gsm).performClick();
        assertEquals("GSM", new SessionManager(main).getString(Sessions.Selected_Operator, ""));
        // Switching to GSM stores the choice and still sends SWAP, this time over the open link.
        assertEquals(HEADER + "SWAP\r\r\n", written());

        // Closing the feeder ends the app's input stream, which must surface as the disconnection
        // alert.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> "Device Disconnected".equals(Support.alertMessage()));
    }

    @Test
    public void theDialogMarksTheSavedBoardAndShowsNoDeviceWhenNoneIsBonded() {
        // Stored before opening, so the bonded device's row is drawn as the saved one and gets a
        // background.
        new SessionManager(main).setString(Sessions.Selected_BLEMAC, "00:11:22:33:44:55");
        DialogFragment dialog = openPairedDevices();
        ListView list = dialog.getDialog().findViewById(R.id.ble_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Board", ((TextView) row.findViewById(R.id.tv_ble_name)).getText().toString());
        assertNotNull(row.getBackground());
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.no_device).getVisibility());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // With no bonded devices, the reopened dialog shows its no-device view.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        main.findViewById(R.id.rdo_bluetooth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("pairedDevices");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.no_device).getVisibility());
    }

    @Test
    public void thePairedDevicesDialogClosesAfterThePhoneTurns() {
        // A controller built here, not the signed-in activity, is what lets the test recreate the
        // screen as a rotation does.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        openPairedDevices();
        main = screen.recreate().get();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("pairedDevices")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the fragment restored after recreation removes it from the manager.
        assertNull(main.getFragmentManager().findFragmentByTag("pairedDevices"));
    }

    @Test
    public void aFailedConnectionShowsAnAlert() throws IOException {
        socket.close(); // the board does not answer: connecting throws
        pair();
        waitFor(() -> "Device Connection Failed".equals(Support.alertMessage()));
    }

    @Test
    public void theAdapterTurningOffDropsTheLinkAndOnRestartsTheService() throws IOException {
        pair();
        waitFor(() -> "Board Connected".equals(ShadowToast.getTextOfLatestToast()));
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_emergency).performClick();
        // After STATE_OFF the link is dropped, so the emergency command writes nothing to the
        // socket.
        assertEquals("", written());

        // Cleared so the check below sees only logs written after the adapter comes back on.
        ShadowLog.clear();
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // the service listens again for the board
        assertTrue(ShadowLog.getLogsForTag("Bluetooth State").stream().anyMatch(log -> log.msg.contains("waiting for connection")));
    }
}
