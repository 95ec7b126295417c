package hence.techsoft.interfaces;

/**
 * Callback carrying both on and off times, plus clearing of either by position.
 */
public interface onSetONTimeListener {
    public void onSetOFFTime(int putHour, int putMin, int putSec);
    public void onSetONTime(int ONHour, int ONMin, int ONSec);

    void onSetOFFTimeOFF(int position);

    void onSetONTimeOFF(int position);

}
