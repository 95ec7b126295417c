/*
 * Stand-in for the Bluetooth serial (SPP) library's BluetoothSPP, which no registry here serves:
 * a small working replacement with only the members the app calls. It opens an RFCOMM link to
 * the serial-port UUID through android.bluetooth, writes text to it, reads text from it on a
 * thread of its own, and reports state and connection events to the listeners on the main thread.
 */
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps one RFCOMM link at a time, either accepted by startService or opened by connect. It reads
 * that link on a daemon thread and posts state, connection and data callbacks to the main thread.
 * Unlike the library, this stub ignores the Context passed to its constructor.
 */
public class BluetoothSPP {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String EXTRA_DEVICE_ADDRESS = "device_address";

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private OnDataReceivedListener dataListener;
    private BluetoothStateListener stateListener;
    private BluetoothConnectionListener connectionListener;
    private boolean serviceAvailable;
    private BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private String connectedAddress;

    public BluetoothSPP(Context context) {
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        stateListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    public boolean isServiceAvailable() {
        return serviceAvailable;
    }

    public void setupService() {
        serviceAvailable = true;
        setState(BluetoothState.STATE_NONE);
    }

    /** Waits for an incoming link on the serial-port UUID. */
    public void startService(boolean isAndroid) {
        try {
            // The isAndroid argument is ignored and the serial-port UUID is always used, whereas
            // the library listens on a different UUID depending on whether the peer is an Android
            // device.
            serverSocket = adapter.listenUsingRfcommWithServiceRecord("BluetoothSPP", SERIAL_PORT);
        } catch (IOException e) {
            return;
        }
        setState(BluetoothState.STATE_LISTEN);
        final BluetoothServerSocket listening = serverSocket;
        start(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket accepted = listening.accept();
                    opened(accepted, accepted.getRemoteDevice());
                } catch (IOException e) {
                    // the service was stopped
                }
            }
        });
    }

    public void stopService() {
        serviceAvailable = false;
        closeServer();
        disconnect();
    }

    public void connect(Intent data) {
        connect(data.getStringExtra(EXTRA_DEVICE_ADDRESS));
    }

    public void connect(final String address) {
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        setState(BluetoothState.STATE_CONNECTING);
        start(new Runnable() {
            public void run() {
                try {
                    BluetoothSocket created = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    created.connect();
                    opened(created, device);
                } catch (IOException e) {
                    setState(BluetoothState.STATE_NONE);
                    post(new Runnable() {
                        public void run() {
                            if (connectionListener != null) connectionListener.onDeviceConnectionFailed();
                        }
                    });
                }
            }
        });
    }

    public synchronized void disconnect() {
        BluetoothSocket open = socket;
        socket = null;
        connectedAddress = null;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
            setState(BluetoothState.STATE_NONE);
        }
    }

    public synchronized String getConnectedDeviceAddress() {
        return connectedAddress;
    }

    public void send(String data, boolean crlf) {
        BluetoothSocket open;
        synchronized (this) {
            open = socket;
        }
        if (open == null) return;
        try {
            open.getOutputStream().write((crlf ? data + "\r\n" : data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            lost(open);
        }
    }

    private void opened(final BluetoothSocket opened, final BluetoothDevice device) throws IOException {
        final InputStream in = opened.getInputStream();
        synchronized (this) {
            socket = opened;
            connectedAddress = device.getAddress();
        }
        closeServer();
        setState(BluetoothState.STATE_CONNECTED);
        post(new Runnable() {
            public void run() {
                if (connectionListener != null) connectionListener.onDeviceConnected(device.getName(), device.getAddress());
            }
        });
        byte[] buffer = new byte[1024];
        try {
            int read;
            // Each chunk is handed to the listener as soon as it is read, so one message can
            // arrive split or merged; the library instead collects bytes until a carriage return
            // and delivers the line without its line ending.
            while ((read = in.read(buffer)) != -1) {
                final byte[] data = Arrays.copyOf(buffer, read);
                post(new Runnable() {
                    public void run() {
                        if (dataListener != null) dataListener.onDataReceived(data, new String(data, StandardCharsets.UTF_8));
                    }
                });
            }
        } catch (IOException ignored) {
            // the link is gone
        }
        lost(opened);
    }

    /** Reports a link that ended without disconnect() being called. */
    private void lost(BluetoothSocket link) {
        synchronized (this) {
            if (socket != link) return;
            socket = null;
            connectedAddress = null;
        }
        setState(BluetoothState.STATE_NONE);
        post(new Runnable() {
            public void run() {
                if (connectionListener != null) connectionListener.onDeviceDisconnected();
            }
        });
    }

    private synchronized void closeServer() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    private void setState(final int state) {
        post(new Runnable() {
            public void run() {
                if (stateListener != null) stateListener.onServiceStateChanged(state);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static void start(Runnable runnable) {
        Thread thread = new Thread(runnable, "BluetoothSPP");
        thread.setDaemon(true);
        thread.start();
    }
}
