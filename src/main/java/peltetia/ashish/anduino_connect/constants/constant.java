/*
 * Gathers process-wide static state and the endpoint strings used for the app's network calls. The
 * help, subscription and server bases come from JVM system properties when those are set, and
 * otherwise from built-in defaults; each instance reads the properties once, when it is created.
 * The two activity getters join the server base, the app folder path and a handler path by plain
 * concatenation.
 */
package peltetia.ashish.anduino_connect.constants;

import org.json.JSONObject;

public class constant {
    /**
     * Static and mutable, so every caller in the process shares one value, which stays empty until
     * other code assigns it.
     */
    public static String session_id = "";
    public static String device_id = "";
    public static int TAB_VAL = 0;
    public static JSONObject jsonObject;

    private final String help_url =
            System.getProperty("anduino.help", "https://spreadsheets.google.com/tq?tqx=out:JSON&tq=&key=YOUR_SPREADSHEET_KEY");
    private final String subscription_check =
            System.getProperty("anduino.subscription", "https://script.google.com/macros/s/YOUR_SUBSCRIPTION_SCRIPT_ID/exec");
    private final String serialDeviceSend =
            "https://script.google.com/macros/s/YOUR_SERIAL_DEVICE_SCRIPT_ID/exec";

    /**
     * Fixed when each instance is built, so a later change to the anduino.server property affects
     * only objects created afterwards.
     */
    private final String server_address = System.getProperty("anduino.server", "http://192.168.1.36");
    private final String app_folder_address = "/cronic/communicator/";
    private final String handler_address = "/callWebhook.php";
    private final String iot_handler_address = "/iot_activity.php";

    public String getHelp_url() {
        return help_url;
    }

    public String getSerialDeviceSend() {
        return serialDeviceSend;
    }

    public String getaccountActivity_url() {
        return server_address + app_folder_address + handler_address;
    }

    public String getiotActivity_url() {
        return server_address + app_folder_address + iot_handler_address;
    }

    public String getSubscription_check() {
        return subscription_check;
    }
}
