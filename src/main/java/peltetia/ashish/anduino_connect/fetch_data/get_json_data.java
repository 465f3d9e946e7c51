/*
 * Holds one parsed JSON object and reads top-level values from it by key. set_json must come
 * first; a missing key, wrong value type or absent object yields the string "NA".
 */
package peltetia.ashish.anduino_connect.fetch_data;

import org.json.JSONException;
import org.json.JSONObject;

public class get_json_data {
    private JSONObject jresponse;


    public void set_json(String response){
        try {
            // A failed parse leaves any previously parsed object in place.
            jresponse = new JSONObject(response);
        } catch (JSONException e) {
        }
    }

    public String get_response_data(String key){
        String data="NA";
        try {
            if(jresponse.has(key))
                data =jresponse.getString(key);
        }
        catch (Exception e){
        }
        return data;
    }


    public Object get_json_object_data(String key){
        // Callers get either a JSONObject or the String "NA", so they must check the type.
        Object data="NA";
        try {
            if(jresponse.has(key))
                data = jresponse.getJSONObject(key);
        }
        catch (Exception e){

        }
        return data;
    }

}
