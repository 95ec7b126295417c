package hence.techsoft.interfaces;

/**
 * Callback for the off-time picker: a chosen time, or clearing the entry at a position.
 */
public interface onSetOFFTimeListener {
    public void onOFFTime(int putHour, int putMin, int putSec);
    public void onOFFTimeOFF(int position);
}
