package hence.techsoft.interfaces;

/**
 * Callback carrying both on and off times, plus clearing of either for a switch.
 */
public interface onSetONTimeListener {
    public void onSetOFFTime(int hour, int minute, int switchNumber);
    public void onSetONTime(int hour, int minute, int switchNumber);

    void onSetOFFTimeOFF(int switchNumber);

    void onSetONTimeOFF(int switchNumber);

}
