/*
 * Runs one HTTP request on AsyncTask's worker thread and passes the reply text to the callback on
 * the main thread. The POST body is copied from constant.jsonObject in the constructor. Callers
 * therefore set that object first, build the task, then execute it with the url and method.
 */
package peltetia.ashish.anduino_connect.fetch_data;

import android.os.AsyncTask;

import peltetia.ashish.anduino_connect.constants.constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs one request: params are the url and "POST" or "GET". The callback gets the reply body,
 * or "" on any error.
 */
public class fetchAsyncData extends AsyncTask<String, Void, String> {
    private final AsyncResult callback;
    // taken now, because callers replace constant.jsonObject right after creating the task
    private final String body;

    public fetchAsyncData(AsyncResult callback) {
        this.callback = callback;
        // A null object gives an empty body.
        this.body = constant.jsonObject == null ? "" : constant.jsonObject.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return downloadUrl(params[0], params[1]);
        } catch (Exception e) {
            // Every failure, including a bad url, a timeout or an error status that makes
            // getInputStream throw, yields "".
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result);
    }

    private String downloadUrl(String myurl, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        try {
            // Both timeouts are in milliseconds.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            // Any other method sends no body.
            if (method.equals("POST")) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and failure alike.
            conn.disconnect();
        }
    }
}
