package hence.techsoft.interfaces;

/**
 * Callback for the off-time picker: a chosen time, or clearing the entry of a switch.
 */
public interface onSetOFFTimeListener {
    public void onOFFTime(int hour, int minute, int switchNumber);
    public void onOFFTimeOFF(int switchNumber);
}
