/*
 * Callback from the switch dialog: send a BLE message, or turn the switch off.
 */
package hence.techsoft.interfaces;

public interface OnSwitchDialogListener {
    public void OnBLESend(String message);
     void onSwitchOFF();
}
