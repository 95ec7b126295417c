/*
 * Time dialog for the OFF time of one switch, whose number comes from the "switch" argument.
 * Picking a time reports the hour, the minute and that number through onOFFTime, and the neutral
 * OFF button reports onOFFTimeOFF instead. In both cases the dialog is dismissed before the
 * listener runs.
 */
package hence.techsoft.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import hence.techsoft.interfaces.onSetOFFTimeListener;

import java.util.Calendar;

public class OFFTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private Bundle bundle;
    private onSetOFFTimeListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are read at each creation; getInt("switch") returns 0 when the key is absent.
        bundle = getArguments();
        // Recreated after the screen turns, this picker has no listener set; its target, the
        // switch dialog, is the listener then.
        if (listener == null) {
            listener = (onSetOFFTimeListener) getTargetFragment();
        }
        Calendar cal = Calendar.getInstance();
        // Starts at the current time in 12-hour mode; onTimeSet still gives the hour as 0 to 23,
        // so 3:30 PM arrives as hour 15, minute 30.
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        // The neutral button stands for no OFF time: no hour or minute is passed, only the switch
        // number.
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, "OFF", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
                listener.onOFFTimeOFF(bundle.getInt("switch"));
            }
        });
        TextView customTitle = new TextView(getActivity());
        customTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        customTitle.setPadding(10, 20, 10, 20);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        customTitle.setText("Set OFF Time");
        customTitle.setTextColor(Color.parseColor("#000000"));
        customTitle.setBackgroundColor(Color.parseColor("#F58634"));
        timePickerDialog.setCustomTitle(customTitle);
        // Not cancelable, so back or an outside tap does not close it; the user must set a time or
        // press OFF.
        timePickerDialog.setCancelable(false);
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        dismiss();
        listener.onOFFTime(hour, minute, bundle.getInt("switch"));
    }

    /**
     * Set before the dialog is shown, or taken from the target fragment; every path calls the
     * listener.
     */
    public void setTimeListener(onSetOFFTimeListener listener) {
        this.listener = listener;
    }
}
