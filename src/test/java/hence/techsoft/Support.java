package hence.techsoft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import accountserver.AccountServer;

import java.util.function.BooleanSupplier;

/** Test helpers: the account-server stand-in, waiting on the main looper, and signing in. */
final class Support {
    private Support() {
    }

    private static void idleAWhile() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds, in a bounded loop. */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleAWhile();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main looper for a while, giving the network time to answer. */
    static void settle() {
        for (int i = 0; i < 50; i++) {
            idleAWhile();
        }
    }

    /** The message of the newest alert dialog, or "" when there is none. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    static LoginActivity typeAndSignIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Signs in as ravi through the sign-in screen and opens the main screen it starts. */
    static MainActivity signIn() {
        final LoginActivity login = typeAndSignIn("ravi", "farm123");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Sets the time on the picker under that tag and presses one of its buttons. */
    static void pick(Activity screen, String picker, int button, int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag(picker)).getDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AccountServer startServer() {
        try {
            return AccountServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
