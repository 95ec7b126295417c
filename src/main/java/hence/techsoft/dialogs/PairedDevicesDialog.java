/*
 * Title-less dialog listing the phone's bonded Bluetooth devices, with the list built fresh each
 * time its view is created. The list adapter is given the MAC saved in the session as the selected
 * BLE device. Pressing a row's pair button passes that device's name and address to the
 * OnBluetoothSelectListener, and every dismissal calls its onPairDismiss.
 */
package hence.techsoft.dialogs;

import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import hence.techsoft.Helper.SessionManager;
import hence.techsoft.Helper.Sessions;
import hence.techsoft.R;
import hence.techsoft.adapters.BLEDeviceListAdapter;
import hence.techsoft.interfaces.OnBluetoothSelectListener;

import java.util.ArrayList;
import java.util.Set;

public class PairedDevicesDialog extends DialogFragment {
    private ListView listView;
    private TextView no_device;
    private BluetoothAdapter mBluetoothAdapter;
    private BLEDeviceListAdapter mAdapter;
    private ArrayList<BluetoothDevice> mDeviceList;
    private OnBluetoothSelectListener listener;
    private SessionManager sessionManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before the dialog's content is set, which is why this
        // comes first in onCreateView.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A dialog the system recreates, after the screen turns, gets no listener set: the host
        // activity is the listener then.
        if (listener == null) {
            listener = (OnBluetoothSelectListener) getActivity();
        }
        View root = inflater.inflate(R.layout.paired_dialog_layout, container, false);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        sessionManager = new SessionManager(getActivity());
        listView = (ListView) root.findViewById(R.id.ble_list);
        no_device = (TextView) root.findViewById(R.id.no_device);
        // The saved selected MAC is read once here; a later change in the session is not seen
        // until the view is made again.
        mAdapter = new BLEDeviceListAdapter(getActivity(), sessionManager.getString(Sessions.Selected_BLEMAC, ""));
        setBLEDevice();
        mAdapter.setListener(new BLEDeviceListAdapter.OnPairButtonClickListener() {
            @Override
            public void onPairButtonClick(int pos) {
                // pos indexes mDeviceList, the same list handed to the adapter in setBLEDevice, so
                // row and device match as long as that list is not replaced.
                listener.onPairedClick(mDeviceList.get(pos).getName(), mDeviceList.get(pos).getAddress());
            }
        });
        return root;
    }

    private void setBLEDevice() {
        // A new list on each call, so repeated calls never add duplicates.
        mDeviceList = new ArrayList<>();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // With no bonded devices the loop is skipped and the empty list still goes to the adapter,
        // which shows the no_device text instead.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                mDeviceList.add(device);

                // getName may be null for some devices, and Log.e throws on a null message, so
                // the name goes through String.valueOf.
                Log.e("DEVICE", String.valueOf(device.getName()));
            }
        }
        mAdapter.setData(mDeviceList);
        listView.setAdapter(mAdapter);
        if (mDeviceList.size() == 0) {
            no_device.setVisibility(View.VISIBLE);
        } else {
            no_device.setVisibility(View.GONE);
        }
    }

    public void setOnBluetoothPairedListener(OnBluetoothSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is set before showing, or taken from the host in onCreateView; it is
        // called on every dismissal, including after a pick.
        super.onDismiss(dialog);
        listener.onPairDismiss();
    }
}
