package hence.techsoft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import accountserver.AccountServer;

/**
 * The start, no test: runs the launcher activity under Robolectric with the account-server
 * stand-in up, prints what its screen shows, and signs in when -Duser and -Dpassword are given.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AccountServer server = AccountServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by name from the launch intent, so the screen built is whatever the
        // manifest marks as launcher.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(screen);
        String user = System.getProperty("user");
        if (user != null && screen instanceof LoginActivity) {
            ((EditText) screen.findViewById(R.id.et_username)).setText(user);
            ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("password", ""));
            System.out.println("-- Sign in pressed");
            screen.findViewById(R.id.btn_login).performClick();
            // At most 500 rounds of idling plus a 10 ms sleep, about five seconds of sleeping,
            // ending early once an activity starts or any dialog shows, such as an error alert.
            for (int i = 0; i < 500 && shadowOf(screen).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // With no next activity the sign-in did not move on, and the sign-in screen is printed
            // again along with its dialog.
            if (next != null) {
                // The next intent is always built as MainActivity, whatever class it names.
                screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(screen);
        }
        server.stop();
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        print(screen.getWindow().getDecorView(), "  ");
        // Only the newest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is a ViewGroup, so it is tested first; otherwise the ViewGroup branch would walk
        // its child views instead of listing every item.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                // Each item is cast to DeviceIdModel for its name, and the selected one is
                // bracketed, giving for example " A [B] C".
                items.append(i == spinner.getSelectedItemPosition() ? " [" : " ").append(((hence.techsoft.Models.DeviceIdModel) spinner.getItemAtPosition(i)).getName()).append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            System.out.println(indent + "Spinner:" + items);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The text if any, else the hint in parentheses, else empty.
            String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() != null ? "(" + text.getHint() + ")" : "");
            if (text.getText().length() > 0 && text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                // Each character becomes a star, so a typed "abc" prints as "***"; a hint is never
                // masked.
                shown = shown.replaceAll(".", "*");
            }
            if (view instanceof CompoundButton) {
                // Checked buttons get "(x) ", unchecked ones "( ) ".
                shown = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + shown;
            }
            if (!shown.isEmpty()) {
                // Lines with nothing to show are dropped, and "AppCompat" is removed from the
                // class name, so AppCompatButton prints as Button.
                System.out.println(indent + view.getClass().getSimpleName().replace("AppCompat", "") + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
