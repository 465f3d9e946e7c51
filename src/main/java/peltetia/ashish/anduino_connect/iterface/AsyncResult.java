/*
 * Callback through which asynchronous work delivers its JSON result to the caller.
 */
package peltetia.ashish.anduino_connect.iterface;

import org.json.JSONObject;

public interface AsyncResult {
    void onResult(JSONObject object);
}
