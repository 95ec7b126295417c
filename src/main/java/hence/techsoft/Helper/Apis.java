/*
 * Holds the server endpoint URLs used for login, updating user details and fetching switch data.
 */
package hence.techsoft.Helper;

public class Apis {

    public static String Login_Api = "https://hub.example/sdc/Api/Login.php";
    public static String Edit_Devices = "https://hub.example/sdc/Api/UpdateUserDetails.php";
    public static String Switch_Data = "https://switches.example/sdc/Api/GetSwitch.php";
}
