/*
 * Downloads a URL's text body on a background thread and hands the JSON object nested inside it to
 * a callback on the UI thread. doInBackground fetches with a GET through downloadUrl and
 * convertStreamToString, and turns any IOException into the marker "no". onPostExecute then slices
 * out the inner object, parses it, and calls the callback with it or with null.
 */
package peltetia.ashish.anduino_connect.help;

import android.os.AsyncTask;

import peltetia.ashish.anduino_connect.iterface.AsyncResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWebpageTask extends AsyncTask<String, Void, String> {
    private final AsyncResult callback;
    DownloadWebpageTask(AsyncResult callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... urls) {
        String data = null;

        try {
            data = downloadUrl(urls[0]);
        } catch (IOException e) {
            data="no";
        }
        return data;
    }

    @Override
    protected void onPostExecute(String result) {

        // A real body never equals "no": every line read gets a "\n" appended, so "no" can only be
        // the failure marker.
        if(!result.equals("no")){
            // the payload is wrapped; take the inner JSON object
            int starting_json = result.indexOf("{",(result.indexOf("{")+1));
            int last_json = result.lastIndexOf("}");
            String json;
            JSONObject data=null;
            // If there are fewer than two '{' or the slice is bad, the error is reported as a null
            // callback, as a failure is. Exceptions thrown by the callback are swallowed.
            try {
                json = result.substring(starting_json,last_json);
                data = new JSONObject(json);
                callback.onResult(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e){

            }
            if (data == null) callback.onResult(null);
        }else {
            callback.onResult(null);
        }
    }



    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout is 10 s and connect timeout is 15 s; when one expires, an IOException
            // is raised and becomes "no".
            conn.setReadTimeout(10000 );
            conn.setConnectTimeout(15000 );
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // connect and getInputStream throw IOException on network failure or an HTTP error
            // status, which doInBackground turns into "no".
            conn.connect();
            is = conn.getInputStream();
            return convertStreamToString(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    private String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            // readLine drops line terminators, so each line is re-ended with "\n". A read error
            // mid-stream is only printed, so a partial body is returned.
            while ((line = reader.readLine()) != null ) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
