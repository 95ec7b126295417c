/*
 * Names the SharedPreferences keys shared by SessionManager and Robot, so every reader and writer
 * uses the same spelling for each entry.
 */
package hence.techsoft.Helper;

public class Sessions {

    public static String UserName = "UserName";
    public static String UserID = "UserID";
    public static String CustomerID = "CustomerID";
    public static String IsLog_In = "IsLog_In";
    public static String PassWord = "PassWord";
    public static String Selected_Device = "Selected_Device";
    public static String DeviceID = "DeviceID";
    /**
     * Robot compares the value under this key with "GSM" to decide whether to open Bluetooth
     * settings.
     */
    public static String Selected_Operator = "Selected_Operator";
    public static String Selected_BLEMAC = "Selected_BLEMAC";
    public static String Devices_list = "Devices_list";
    public static String Switch_list = "Switch_list";
    /**
     * Its stored key is "Device", which differs from the field name.
     */
    public static String set_Device = "Device";
}
