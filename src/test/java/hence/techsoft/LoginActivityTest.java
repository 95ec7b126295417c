/*
 * Robolectric tests of LoginActivity against a local AccountServer. They check what a sign-in
 * stores through SessionManager and DataBaseHelper and where it navigates, plus the refused,
 * offline and empty-field paths. The server is started before each test and stopped after it.
 */
package hence.techsoft;

import static hence.techsoft.Support.typeAndSignIn;
import static hence.techsoft.Support.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import accountserver.AccountServer;
import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.Models.DeviceIdModel;

import java.util.ArrayList;
import java.util.Arrays;

/** Signing in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private AccountServer server;
    private SessionManager session;

    @Before
    public void setUp() {
        server = Support.startServer();
        // Built on the application context so it reads the same stored session the activity
        // writes.
        session = new SessionManager(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInStoresTheAccountAndOpensTheMainScreen() {
        LoginActivity login = typeAndSignIn("ravi", "farm123");
        // Sign-in takes several network round trips, so the test polls until MainActivity has been
        // started.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(session.getBoolean(Sessions.IsLog_In, false));
        assertEquals("7", session.getString(Sessions.UserID, ""));
        assertEquals("CUST1001", session.getString(Sessions.CustomerID, ""));
        ArrayList<DeviceIdModel> devices = session.getDevicesList(Sessions.Devices_list);
        assertEquals(2, devices.size());
        assertEquals("Barn", devices.get(1).getName());
        assertEquals("+919800000012", session.getDevice("12", ""));
        // Four switch types were stored, and the first image's bytes were decoded from Base64
        // rather than kept as text.
        assertEquals(4, session.getSwitchesList(Sessions.Switch_list).size());
        assertEquals(0x89, session.getSwitchesList(Sessions.Switch_list).get(0).getImgeBytes()[0] & 0xff); // PNG
        // The numbers for device 12 keep the reply's order and repeats.
        assertEquals(Arrays.asList("1", "1", "3", "3", "2"), session.getSwitchesNumbert("Switch12"));
        DataBaseHelper db = new DataBaseHelper(login);
        // Switches 1 and 5 bound the rows seeded for every device: each is present, unchecked,
        // with time "off". Switch 6 is never created.
        for (String sw : new String[]{"1", "5"}) {
            assertTrue(db.check("11", sw));
            assertFalse(db.isChecked("11", sw));
            assertEquals("off", db.ONTime("12", sw));
        }
        assertFalse(db.check("11", "6"));
    }

    @Test
    public void aStoredSessionGoesStraightToTheMainScreen() {
        // A stored session alone, with no server call, is enough for onCreate to forward to
        // MainActivity.
        session.setSession("ravi", "farm123", "7", "CUST1001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordOrNoServerShowsAnErrorAndStoresNothing() {
        LoginActivity login = typeAndSignIn("ravi", "wrong");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server refuses the wrong password, so the alert shows the invalid-credentials text
        // and nothing is started.
        assertEquals("Invalid Username or Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(session.getBoolean(Sessions.IsLog_In, false));
        // A refused sign-in stores no device list at all, so the getter returns null.
        assertNull(session.getDevicesList(Sessions.Devices_list));

        // With the server stopped, the request can't connect, which the activity reports as no
        // internet.
        server.stop();
        typeAndSignIn("ravi", "farm123");
        waitFor(() -> "No Internet Connection.".equals(Support.alertMessage()));
        assertFalse(session.getBoolean(Sessions.IsLog_In, false));
        // Restarted so tearDown has a running server to stop.
        server = Support.startServer();
    }

    @Test
    public void anEmptyFieldSetsItsErrorAndSendsNothing() {
        LoginActivity login = typeAndSignIn("", "farm123");
        assertEquals("enter User Name", ((EditText) login.findViewById(R.id.et_username)).getError().toString());
        ((EditText) login.findViewById(R.id.et_username)).setText("ravi");
        ((EditText) login.findViewById(R.id.et_password)).setText("");
        login.findViewById(R.id.btn_login).performClick();
        // With the user name filled, the empty password is caught next.
        assertEquals("enter Password", ((EditText) login.findViewById(R.id.et_password)).getError().toString());

        Support.settle(); // a request would be refused by the server and show a dialog
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
