/*
 * Spinner adapter that shows each DeviceIdModel by its name, using one custom_spinner_devices row
 * for both the closed spinner and its drop-down list.
 */
package hence.techsoft.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hence.techsoft.Models.DeviceIdModel;
import hence.techsoft.R;

import java.util.ArrayList;

public class DevicesAdapter extends ArrayAdapter<DeviceIdModel> {
    private Context context;
    private ArrayList<DeviceIdModel> devices;
    private LayoutInflater inflater;

    public DevicesAdapter(Context context, int resource, int textViewResourceId, ArrayList<DeviceIdModel> devices) {
        super(context, resource, textViewResourceId, devices);
        // The same list is kept here and given to ArrayAdapter; the count and the row text read
        // this kept list.
        this.devices = devices;
    }
    @Override
    public int getCount() {
        return devices.size();
    }


    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when the list order changes.
        return position;
    }



    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * A new row is inflated on every call, so the passed convertView is never reused; it only
     * decides whether the inflater is fetched.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.custom_spinner_devices, parent, false);
        TextView name = (TextView) row.findViewById(R.id.tv_device);
        name.setText(devices.get(position).getName());
        return row;
    }



}
