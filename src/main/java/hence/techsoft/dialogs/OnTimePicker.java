/*
 * First step of a two-step schedule: an ON time dialog that, once answered, opens an OFFTimePicker
 * for the same switch and forwards everything to one onSetONTimeListener. Setting a time reports
 * onSetONTime and the neutral OFF button reports onSetONTimeOFF. Both then lead to the OFF picker,
 * whose answers come back here as onOFFTime and onOFFTimeOFF and are passed on as onSetOFFTime and
 * onSetOFFTimeOFF.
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
import hence.techsoft.interfaces.onSetONTimeListener;

import java.util.Calendar;

public class OnTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener, onSetOFFTimeListener {
    private Bundle bundle;
    private onSetONTimeListener listener;
    /**
     * Rebuilt on each onCreateDialog, so it belongs to this instance of the dialog.
     */
    private OFFTimePicker picker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        bundle = getArguments();
        // Recreated after the screen turns, this picker has no listener set; its target, the
        // switch dialog, is the listener then.
        if (listener == null) {
            listener = (onSetONTimeListener) getTargetFragment();
        }
        // The OFF picker is created with this as its listener so its results come back through
        // onOFFTime and onOFFTimeOFF; its target is the same switch dialog.
        picker = new OFFTimePicker();
        picker.setTimeListener(this);
        picker.setTargetFragment(getTargetFragment(), 0);
        Calendar cal = Calendar.getInstance();
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        timePickerDialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, "OFF", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
                // Passing the same arguments Bundle carries the "switch" number into the OFF
                // picker.
                picker.setArguments(bundle);
                picker.show(getFragmentManager(), "off time");
                // The OFF picker is queued to show before the listener is told, so the OFF step
                // follows both ON answers.
                listener.onSetONTimeOFF(bundle.getInt("switch"));
            }
        });
        TextView customTitle = new TextView(getActivity());
        customTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        customTitle.setPadding(10, 20, 10, 20);
        customTitle.setGravity(Gravity.CENTER);
        customTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        customTitle.setText("Set ON Time");
        customTitle.setTextColor(Color.parseColor("#000000"));
        customTitle.setBackgroundColor(Color.parseColor("#F58634"));
        timePickerDialog.setCustomTitle(customTitle);
        timePickerDialog.setCancelable(false);
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        dismiss();
        picker.setArguments(bundle);
        picker.show(getFragmentManager(), "off time");
        // Same order as the OFF button: close, open the OFF picker with the switch number, then
        // report the ON hour (0 to 23) and minute.
        listener.onSetONTime(hour, minute, bundle.getInt("switch"));
    }


    public void setOnTimeListener(onSetONTimeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onOFFTime(int hour, int minute, int switchNumber) {
        dismiss();
        listener.onSetOFFTime(hour, minute, switchNumber);
    }

    @Override
    public void onOFFTimeOFF(int switchNumber) {
        listener.onSetOFFTimeOFF(switchNumber);
    }
}
