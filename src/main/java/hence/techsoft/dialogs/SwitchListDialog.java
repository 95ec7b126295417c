/*
 * Shows up to five switches of the selected device in a full-screen dialog, with each switch's
 * on/off state, its ON and OFF times and its image, all read from DataBaseHelper and
 * SessionManager. Toggling a switch stores the new state and sends a command. When the operator
 * stored under Sessions.Selected_Operator is "GSM", or none is stored, the command goes by SMS
 * through Robot. Otherwise it goes to the listener's OnBLESend with a trailing carriage return.
 * Time rows open OnTimePicker, which calls back into the onSetONTime family to store formatted
 * times. A broadcast receiver redraws everything from the database while the dialog is shown.
 */
package hence.techsoft.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import hence.techsoft.Helper.DataBaseHelper;
import hence.techsoft.Helper.Robot;
import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.Models.SwitchTypeModel;
import hence.techsoft.R;
import hence.techsoft.interfaces.OnSwitchDialogListener;
import hence.techsoft.interfaces.onSetOFFTimeListener;
import hence.techsoft.interfaces.onSetONTimeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SwitchListDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,onSetONTimeListener,onSetOFFTimeListener {
    /**
     * Host callback for BLE sends and the all-off event; it is set through
     * setOnSwitchDialogLaistener, or taken from the host activity when the dialog is recreated.
     */
    private OnSwitchDialogListener listener;
    /**
     * bg1..bg5 are the row backgrounds recoloured by switch state, while layout1..layout5 are the
     * tappable rows that open the time picker.
     */
    private LinearLayout bg1,bg2,bg3,bg4,bg5,layout1,layout2,layout3,layout4,layout5;
    private TextView Device,ontime1, ontime2,ontime3,ontime4,ontime5,offtime1,offtime2,offtime3,offtime4,offtime5;
    private ImageView image1,image2,image3,image4,image5,back_arrow;
    /**
     * Image models indexed by the per-device switch numbers, loaded once in onCreateView before
     * the first setText needs them.
     */
    private ArrayList<SwitchTypeModel>arrayList;
    private SessionManager sessionManager;
    private DataBaseHelper dataBaseHelper;
    private Robot robot;
    private Switch sw1,sw2,sw3,sw4,sw5;
    // false while the switches are refreshed from the database, so no command is sent
    private boolean byUser=true;


    /**
     * Only broadcasts with this action reach the receiver below; it is registered in onStart and
     * unregistered in onStop.
     */
    private IntentFilter filter=new IntentFilter("alicon.update.database");

    /**
     * Redraws the dialog when the database changes elsewhere, raising the suppress flag first so
     * the setChecked calls inside setText are not sent back out as commands.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag stays down for the whole refresh, however many switches it changes, and is
            // raised again after it.
            byUser=false;
            setText();
            byUser=true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built, to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Drops the title bar so the inflated layout fills the whole window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A dialog the system recreates, after the screen turns, gets no listener set: the host
        // activity is the listener then.
        if (listener==null){
            listener=(OnSwitchDialogListener)getActivity();
        }
        View view=inflater.inflate(R.layout.switch_list_dialog,container,false);
        sessionManager=new SessionManager(getActivity());
        dataBaseHelper=new DataBaseHelper(getActivity());
        robot=new Robot(getActivity());
        // The helpers and this list must exist before setText, which reads all of them.
        arrayList=sessionManager.getSwitchesList(Sessions.Switch_list);
        intView(view);
        // setText runs before setListener, so the initial setChecked calls reach no listener and
        // send no command.
        setText();
        setListener();
        return view;
    }

    private void setListener() {
        sw1.setOnCheckedChangeListener(this);
        sw2.setOnCheckedChangeListener(this);
        sw3.setOnCheckedChangeListener(this);
        sw4.setOnCheckedChangeListener(this);
        sw5.setOnCheckedChangeListener(this);
        layout1.setOnClickListener(this);
        layout2.setOnClickListener(this);
        layout3.setOnClickListener(this);
        layout4.setOnClickListener(this);
        layout5.setOnClickListener(this);
    }

    /**
     * Rebuilds every row from stored data: the device name, the ON and OFF time texts for switches
     * "1" to "5", the checked state with a back_fill background for on and bkgd_red_2 for off, and
     * the images.
     */
    private void setText() {
        Device.setText(sessionManager.getSelectedDevices().getName());
        ontime1.setText(dataBaseHelper.ONTime(sessionManager.getSelectedDevices().getDevice_Id(),"1"));
        ontime2.setText(dataBaseHelper.ONTime(sessionManager.getSelectedDevices().getDevice_Id(),"2"));
        ontime3.setText(dataBaseHelper.ONTime(sessionManager.getSelectedDevices().getDevice_Id(),"3"));
        ontime4.setText(dataBaseHelper.ONTime(sessionManager.getSelectedDevices().getDevice_Id(),"4"));
        ontime5.setText(dataBaseHelper.ONTime(sessionManager.getSelectedDevices().getDevice_Id(),"5"));

        offtime1.setText(dataBaseHelper.OFFTime(sessionManager.getSelectedDevices().getDevice_Id(),"1"));
        offtime2.setText(dataBaseHelper.OFFTime(sessionManager.getSelectedDevices().getDevice_Id(),"2"));
        offtime3.setText(dataBaseHelper.OFFTime(sessionManager.getSelectedDevices().getDevice_Id(),"3"));
        offtime4.setText(dataBaseHelper.OFFTime(sessionManager.getSelectedDevices().getDevice_Id(),"4"));
        offtime5.setText(dataBaseHelper.OFFTime(sessionManager.getSelectedDevices().getDevice_Id(),"5"));

        // setChecked calls onCheckedChanged only when the state really changes, so a switch
        // already matching the database sends nothing.
        if (dataBaseHelper.isChecked(sessionManager.getSelectedDevices().getDevice_Id(),"1")){
            sw1.setChecked(true);
            bg1.setBackground(getResources().getDrawable(R.drawable.back_fill));
        }else {
            sw1.setChecked(false);
            bg1.setBackground(getResources().getDrawable(R.drawable.bkgd_red_2));
        }
        if (dataBaseHelper.isChecked(sessionManager.getSelectedDevices().getDevice_Id(),"2")){
            sw2.setChecked(true);
            bg2.setBackground(getResources().getDrawable(R.drawable.back_fill));
        }else {
            sw2.setChecked(false);
            bg2.setBackground(getResources().getDrawable(R.drawable.bkgd_red_2));
        }
        if (dataBaseHelper.isChecked(sessionManager.getSelectedDevices().getDevice_Id(),"3")){
            sw3.setChecked(true);
            bg3.setBackground(getResources().getDrawable(R.drawable.back_fill));
        }else {
            sw3.setChecked(false);
            bg3.setBackground(getResources().getDrawable(R.drawable.bkgd_red_2));
        }
        if (dataBaseHelper.isChecked(sessionManager.getSelectedDevices().getDevice_Id(),"4")){
            sw4.setChecked(true);
            bg4.setBackground(getResources().getDrawable(R.drawable.back_fill));
        }else {
            sw4.setChecked(false);
            bg4.setBackground(getResources().getDrawable(R.drawable.bkgd_red_2));
        }
        if (dataBaseHelper.isChecked(sessionManager.getSelectedDevices().getDevice_Id(),"5")){
            sw5.setChecked(true);
            bg5.setBackground(getResources().getDrawable(R.drawable.back_fill));
        }else {
            sw5.setChecked(false);
            bg5.setBackground(getResources().getDrawable(R.drawable.bkgd_red_2));
        }

        // The stored switch-number list for key "Switch"+device id maps each row to a position in
        // arrayList. For example, if entry 0 is "3", image1 shows the bytes of arrayList.get(3).
        // The list needs at least five numeric entries, each a valid index.
        Glide.with(getActivity()).load(arrayList.get(Integer.valueOf(sessionManager.getSwitchesNumbert("Switch"+sessionManager.getSelectedDevices().getDevice_Id()).get(0))).getImgeBytes()).into(image1);
        Glide.with(getActivity()).load(arrayList.get(Integer.valueOf(sessionManager.getSwitchesNumbert("Switch"+sessionManager.getSelectedDevices().getDevice_Id()).get(1))).getImgeBytes()).into(image2);
        Glide.with(getActivity()).load(arrayList.get(Integer.valueOf(sessionManager.getSwitchesNumbert("Switch"+sessionManager.getSelectedDevices().getDevice_Id()).get(2))).getImgeBytes()).into(image3);
        Glide.with(getActivity()).load(arrayList.get(Integer.valueOf(sessionManager.getSwitchesNumbert("Switch"+sessionManager.getSelectedDevices().getDevice_Id()).get(3))).getImgeBytes()).into(image4);
        Glide.with(getActivity()).load(arrayList.get(Integer.valueOf(sessionManager.getSwitchesNumbert("Switch"+sessionManager.getSelectedDevices().getDevice_Id()).get(4))).getImgeBytes()).into(image5);
    }
    /**
     * Binds every view and wires the back arrow and the all-off button here, while the switches
     * and time rows are wired later in setListener.
     */
    private void intView(View view) {
        back_arrow=(ImageView)view.findViewById(R.id.back_arrow);
        back_arrow.setOnClickListener(this);
        Device=(TextView)view.findViewById(R.id.device);
        image1=(ImageView)view.findViewById(R.id.iv_image1);
        image2=(ImageView)view.findViewById(R.id.iv_image2);
        image3=(ImageView)view.findViewById(R.id.iv_image3);
        image4=(ImageView)view.findViewById(R.id.iv_image4);
        image5=(ImageView)view.findViewById(R.id.iv_image5);
        ontime1=(TextView)view.findViewById(R.id.ontime1);
        ontime2=(TextView)view.findViewById(R.id.ontime2);
        ontime3=(TextView)view.findViewById(R.id.ontime3);
        ontime4=(TextView)view.findViewById(R.id.ontime4);
        ontime5=(TextView)view.findViewById(R.id.ontime5);
        offtime1=(TextView)view.findViewById(R.id.offtime1);
        offtime2=(TextView)view.findViewById(R.id.offtime2);
        offtime3=(TextView)view.findViewById(R.id.offtime3);
        offtime4=(TextView)view.findViewById(R.id.offtime4);
        offtime5=(TextView)view.findViewById(R.id.offtime5);
        layout1=(LinearLayout)view.findViewById(R.id.lnr_setTime1);
        layout2=(LinearLayout)view.findViewById(R.id.lnr_setTime2);
        layout3=(LinearLayout)view.findViewById(R.id.lnr_setTime3);
        layout4=(LinearLayout)view.findViewById(R.id.lnr_setTime4);
        layout5=(LinearLayout)view.findViewById(R.id.lnr_setTime5);
        bg1=(LinearLayout)view.findViewById(R.id.layout1);
        bg2=(LinearLayout)view.findViewById(R.id.layout2);
        bg3=(LinearLayout)view.findViewById(R.id.layout3);
        bg4=(LinearLayout)view.findViewById(R.id.layout4);
        bg5=(LinearLayout)view.findViewById(R.id.layout5);
        sw1=(Switch)view.findViewById(R.id.sw1_on_off);
        sw2=(Switch)view.findViewById(R.id.sw2_on_off);
        sw3=(Switch)view.findViewById(R.id.sw3_on_off);
        sw4=(Switch)view.findViewById(R.id.sw4_on_off);
        sw5=(Switch)view.findViewById(R.id.sw5_on_off);

        TextView tv_all_off=(TextView)view.findViewById(R.id.tv_all_off);
        tv_all_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The off state is written to the database before any command is sent, so the
                // stored state reads all off even if the send fails.
                dataBaseHelper.Emergency(sessionManager.getSelectedDevices().getDevice_Id(),"off");
                if (sessionManager.getString(Sessions.Selected_Operator,"GSM").equals("GSM")) {
                    robot.sendSMS("ALLOF");
                }else {
                    listener.OnBLESend("ALLOF\r");
                }
                // The dialog is dismissed before the host is told; its receiver is unregistered
                // when the removal reaches onStop.
                dismiss();
                listener.onSwitchOFF();
                Toast.makeText(getActivity(),"ALL OFF",Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Stretches the window to match_parent in both directions to make the frameless dialog
        // full screen; getDialog is null when the fragment is not shown as a dialog.
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
        // Registration runs on every onStart, and the matching unregister is in onStop.
        getActivity().registerReceiver(receiver,filter);
    }

    @Override
    public void onClick(View v) {
        // Row taps carry their switch number, 1 to 5, into setONTime; the same number comes back
        // with the chosen times.
        switch (v.getId()){
            case R.id.back_arrow:
                dismiss();
                break;
            case R.id.lnr_setTime1:
                setONTime(1);
                break;
            case R.id.lnr_setTime2:
                setONTime(2);
                break;
            case R.id.lnr_setTime3:
                setONTime(3);
                break;
            case R.id.lnr_setTime4:
                setONTime(4);
                break;
            case R.id.lnr_setTime5:
                setONTime(5);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the picker with the switch number under the "switch" key and makes this dialog its
     * listener, so the chosen time returns through onSetONTime or onSetOFFTime.
     */
    private void setONTime(int switchNumber) {
        OnTimePicker timePicker=new OnTimePicker();
        Bundle bundle= new Bundle();
        bundle.putInt("switch",switchNumber);
        timePicker.setArguments(bundle);
        timePicker.setOnTimeListener(this);
        // Kept by the fragment manager, so the pickers find this dialog again when recreated.
        timePicker.setTargetFragment(this,0);
        timePicker.show(getFragmentManager(), "on time");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registerReceiver call in onStart. onDismiss comes later, from the
        // dialog's handler, when the activity may already be gone after the screen turns.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only user-driven changes send commands; changes made during a broadcast refresh are
        // swallowed.
        if (byUser) {
            int id = buttonView.getId();
            Log.e("ID", String.valueOf(isChecked));
            switch (id) {
                case R.id.sw1_on_off:
                    sendCommand(isChecked, 1);
                    break;
                case R.id.sw2_on_off:
                    sendCommand(isChecked, 2);
                    break;
                case R.id.sw3_on_off:
                    sendCommand(isChecked,  3);
                    break;
                case R.id.sw4_on_off:
                    sendCommand(isChecked, 4);
                    break;
                case R.id.sw5_on_off:
                    sendCommand(isChecked, 5);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the new state as "true" or "false" for switch i, then sends a command built from i.
     * For example, i=3 turned on sends "SW3ON" by SMS or "SW3ON\r" over BLE, and off sends
     * "SW3OF".
     */
    private void sendCommand(boolean check, int i) {
        if (check) {
            dataBaseHelper.update(sessionManager.getSelectedDevices().getDevice_Id(), String.valueOf(i), "true");
            if (sessionManager.getString(Sessions.Selected_Operator,"GSM").equals("GSM")) {
                robot.sendSMS("SW"+i+"ON");
            }else {
                listener.OnBLESend("SW"+i+"ON\r");
            }
        } else {
            dataBaseHelper.update(sessionManager.getSelectedDevices().getDevice_Id(), String.valueOf(i), "false");

            if (sessionManager.getString(Sessions.Selected_Operator,"GSM").equals("GSM")) {
                robot.sendSMS("SW"+i+"OF");
            }else {
                listener.OnBLESend("SW"+i+"OF\r");
            }
        }


        // This redraw runs with the flag still true, but the switch already matches the value just
        // stored, so no change fires and no second command is sent.
        setText();
    }

    public void setOnSwitchDialogLaistener(OnSwitchDialogListener listener) {
        this.listener=listener;
    }

    /**
     * The hour arrives in 24-hour form and is stored as "h:mm a" text for that switch. For
     * example, hour=14 and minute=5 are stored as "2:05 PM". Today's date and seconds are kept in the
     * Calendar but are not in the format, so they do not show.
     */
    @Override
    public void onSetONTime(int hour, int minute, int switchNumber) {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("h:mm a");
        Calendar calendar =Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);
        // This text is what setText later reads back into the ontime label.
        String ONtime = simpleDateFormat.format(calendar.getTimeInMillis());
        dataBaseHelper.setTimeON(sessionManager.getSelectedDevices().getDevice_Id(),String.valueOf(switchNumber),ONtime);
        Log.e("TIME",ONtime);
        setText();
    }

    @Override
    public void onSetOFFTime(int hour, int minute, int switchNumber) {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("h:mm a");
        Calendar calendar =Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE,minute);
        // Same formatting as the ON time, stored through setTimeOFF so it shows in the offtime
        // label.
        String OFFtime = simpleDateFormat.format(calendar.getTimeInMillis());
        dataBaseHelper.setTimeOFF(sessionManager.getSelectedDevices().getDevice_Id(),String.valueOf(switchNumber),OFFtime);
        Log.e("TIME off",OFFtime);
        setText();
    }

    /**
     * The OFF picker's callbacks, when it is recreated without the ON picker that forwards them.
     */
    @Override
    public void onOFFTime(int hour, int minute, int switchNumber) {
        onSetOFFTime(hour,minute,switchNumber);
    }

    @Override
    public void onOFFTimeOFF(int switchNumber) {
        onSetOFFTimeOFF(switchNumber);
    }

    @Override
    public void onSetONTimeOFF(int switchNumber) {
        // A cleared ON timer is stored as the literal "off", which setText then shows as-is in
        // place of a time.
        dataBaseHelper.setTimeON(sessionManager.getSelectedDevices().getDevice_Id(),String.valueOf(switchNumber),"off");
        setText();
    }

    @Override
    public void onSetOFFTimeOFF(int switchNumber) {
        // A cleared OFF timer is stored the same way, as the literal "off" through setTimeOFF.
        dataBaseHelper.setTimeOFF(sessionManager.getSelectedDevices().getDevice_Id(),String.valueOf(switchNumber),"off");
        setText();
    }
}
