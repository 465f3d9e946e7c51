/*
 * Gathers the device's Android build details into a JSON request of type deviceLog, tagged with
 * the user email and tbl_id. It publishes the request by assigning the static constant.jsonObject
 * rather than returning or sending it, so a caller reads that field after calling sendDetails.
 */
package peltetia.ashish.anduino_connect.security;

import android.content.Context;
import android.os.Build;

import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;

import org.json.JSONException;
import org.json.JSONObject;

public class send_device_details {

    public void sendDetails(Context context,String useremail,String tbl_id){
        shared_preference_service preference_service=new shared_preference_service();
        get_json_data d=new get_json_data();
        constant c=new constant();
        String url=c.getaccountActivity_url();
        //Collecting device details
        int versionSdk=Build.VERSION.SDK_INT;
        String versionCode=Build.VERSION.CODENAME;
        String versionRel=Build.VERSION.RELEASE;
        String deviceProduct=Build.PRODUCT;
        String deviceBrand=Build.BRAND;
        String deviceModel=Build.MODEL;
        String deviceManufacturer=Build.MANUFACTURER;
        String buildId=Build.ID;
        String buildFingerprint=Build.FINGERPRINT;
        //creating JSONObject
         JSONObject object=new JSONObject();
        // If any put throws JSONException, the exception is only printed; the object keeps the
        // keys added before the failure and is still published.
        try{
            object.put("requestType","deviceLog");
            object.put("userName",useremail);
            object.put("tbl_id",tbl_id);
            object.put("versionSdk",versionSdk);
            object.put("versionCode",versionCode);
            object.put("versionRel",versionRel);
            object.put("deviceProduct",deviceProduct);
            object.put("deviceBrand",deviceBrand);
            object.put("deviceModel",deviceModel);
            object.put("deviceManufacturer",deviceManufacturer);
            object.put("buildId",buildId);
            object.put("buildFingerprint",buildFingerprint);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // Each call replaces the previous request held in the shared static field.
        constant.jsonObject = object;
    }
}
