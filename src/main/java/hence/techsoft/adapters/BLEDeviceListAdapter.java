/*
 * Backs a list of Bluetooth devices. setData swaps in the list and redraws. getView fills one row
 * per device and shows it bold with a filled background when its address equals the saved MAC. It
 * also forwards taps on the row's pair button, by position, to the listener.
 */
package hence.techsoft.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import hence.techsoft.R;

import java.util.ArrayList;

/**
 * Rows of bonded Bluetooth devices, each with a pair button; the row of the saved MAC is marked.
 */
public class BLEDeviceListAdapter extends BaseAdapter {

    public interface OnPairButtonClickListener {
        void onPairButtonClick(int pos);
    }

    private final Context context;
    private final String savedMac;
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private OnPairButtonClickListener listener;

    public BLEDeviceListAdapter(Context context, String savedMac) {
        this.context = context;
        this.savedMac = savedMac;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws at once.
     */
    public void setData(ArrayList<BluetoothDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setListener(OnPairButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one, which is why the typeface, background and click
        // handler are all set again below instead of only on inflation.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.ble_device_row, parent, false);
        TextView name = (TextView) row.findViewById(R.id.tv_ble_name);
        BluetoothDevice device = devices.get(position);
        name.setText(device.getName());
        boolean saved = device.getAddress().equals(savedMac);
        name.setTypeface(null, saved ? Typeface.BOLD : Typeface.NORMAL);
        // A resource of 0 clears the background, so a recycled row that was marked doesn't stay
        // marked.
        row.setBackgroundResource(saved ? R.drawable.back_fill : 0);
        Button pair = (Button) row.findViewById(R.id.btn_pair);
        pair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener set, taps are ignored.
                if (listener != null) {
                    listener.onPairButtonClick(position);
                }
            }
        });
        return row;
    }
}
