package hence.techsoft.Models;

import java.io.Serializable;

/**
 * Plain holder for one device entry; Serializable so it can be passed whole through a Bundle or
 * Intent.
 */
public class DeviceIdModel implements Serializable {
    String Name,Device_Id,Device;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDevice_Id() {
        return Device_Id;
    }

    public void setDevice_Id(String device_Id) {
        Device_Id = device_Id;
    }

    public String getDevice() {
        return Device;
    }

    public void setDevice(String device) {
        Device = device;
    }

    /**
     * One device is one Device_Id, so a copy read back from the session finds its entry in the
     * stored list.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceIdModel && String.valueOf(Device_Id).equals(String.valueOf(((DeviceIdModel) o).Device_Id));
    }

    @Override
    public int hashCode() {
        return String.valueOf(Device_Id).hashCode();
    }
}
