/*
 * Callback with a single method that receives a task's result as a String.
 */
package peltetia.ashish.anduino_connect.fetch_data;

public interface AsyncResult {
    void onResult (String result);
}
