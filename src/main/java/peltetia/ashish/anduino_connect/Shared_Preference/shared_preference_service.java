/*
 * Wraps the app's default SharedPreferences with typed read and write helpers and getters for
 * account keys, each falling back to "NA". clearAccountPreference resets the stored account keys
 * to placeholder values and then empties a table through app_database, so it is where both stores
 * are wiped together. Every method looks up the preferences again from the passed Context and
 * keeps no state of its own.
 */
package peltetia.ashish.anduino_connect.Shared_Preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import peltetia.ashish.anduino_connect.database.app_database;

public class shared_preference_service {

    /**
     * Writes go through apply, which updates the in-memory values at once and saves to disk in the
     * background, so a readString right after returns the new value.
     */
    public void writeString(Context context, String key, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void writeInt(Context context, String key, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void writeBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public String readString(Context context, String key, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    public int readInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, defaultValue);
    }

    /**
     * The Boolean default is unboxed for getBoolean, so callers must pass a non-null value.
     */
    public Boolean readBoolean(Context context, String key, Boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Overwrites each account key with "NA" rather than removing it, sets login to "N", then opens
     * app_database with version 4, calls delete_table and closes it; because the readers default
     * to "NA", a reset key reads the same as one never written.
     */
    public void clearAccountPreference(Context context) {
        Log.d("TAG", "CALLED");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        String defaultValue = "NA";

        // Each apply queues the edits made so far on the same editor, so the last one covers all
        // twelve keys.
        editor.putString("mailid", defaultValue);
        editor.apply();
        editor.putString("username", defaultValue);
        editor.apply();
        editor.putString("password", defaultValue);
        editor.apply();
        editor.putString("name", defaultValue);
        editor.apply();
        editor.putString("gender", defaultValue);
        editor.apply();
        editor.putString("dob", defaultValue);
        editor.apply();
        editor.putString("phonenumber", defaultValue);
        editor.apply();
        editor.putString("accountstatus", defaultValue);
        editor.apply();
        editor.putString("accountactivity", defaultValue);
        editor.apply();
        editor.putString("mailidstatus", defaultValue);
        editor.apply();
        editor.putString("login", "N");
        editor.apply();
        editor.putString("fingerprint", "NA");
        editor.apply();

        //deleting table from database
        app_database database = new app_database(context, 4);
        // The database handle is local, so it is opened, used once and closed within this call.
        database.open();
        database.delete_table();
        database.close();
    }

    /**
     * Same lookup as readString with key "username" and default "NA"; the later getters follow
     * this pattern for their own keys.
     */
    public String getUserName(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("username","NA");
    }
    public String getMailId(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("mailid","NA");
    }

    public String getName(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("name","NA");
    }
    public String getFingerprint(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("fingerprint","NA");
    }
    public String getAccountStatus(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("accountstatus","NA");
    }

    public String getAccountActive(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("accountactivity","NA");
    }
}
