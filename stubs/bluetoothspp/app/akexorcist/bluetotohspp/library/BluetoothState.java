/*
 * Stand-in for the Bluetooth serial library's BluetoothState, which no registry here serves:
 * only the constants the app reads.
 */
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int REQUEST_CONNECT_DEVICE = 384;
}
