package hence.techsoft.Helper;

public class Apis {

    public static String Login_Api = "http://hub.example/sdc/Api/Login.php";
    public static String Edit_Devices = "http://hub.example/sdc/Api/UpdateUserDetails.php";
    public static String Switch_Data = "http://switches.example/sdc/Api/GetSwitch.php";
}
