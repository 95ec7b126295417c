package hence.techsoft.interfaces;

/**
 * Callback for a Bluetooth device choice: either a paired device is picked or the picker closes.
 */
public interface OnBluetoothSelectListener {
    public void onPairedClick(String address, String shortname);
    public void onPairDismiss();
}
