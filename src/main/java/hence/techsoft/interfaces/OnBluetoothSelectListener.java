/*
 * Callback for a paired Bluetooth device being picked, or the picker being dismissed.
 */
package hence.techsoft.interfaces;

public interface OnBluetoothSelectListener {
    public void onPairedClick(String name, String address);
    public void onPairDismiss();
}
