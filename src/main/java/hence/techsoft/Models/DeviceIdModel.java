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
}
