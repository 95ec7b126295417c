/*
 * Shows the activity_switches layout and does nothing else.
 */
package hence.techsoft;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SwitchesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switches);
    }
}
