/*
 * Shows one settings screen, chosen by the data string of the intent that launched it. onCreate
 * stores that string in the static val, then commits a settings fragment. The fragment's
 * onCreatePreferences reads val to pick the preference XML, and onCreate also uses it to set the
 * action bar title. For the location, clock, escape-sequence and graph screens, the fragment
 * listens to the default SharedPreferences. It keeps number fields in range, shows current values
 * as summaries, and enables the custom fields only while the matching list holds "Custom". The
 * listener is removed in the fragment's onDestroy.
 */
package peltetia.ashish.anduino_connect.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import peltetia.ashish.anduino_connect.R;

import java.util.Objects;

public class setting_subMenu extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Key of the screen to show, passed through this static field to the nested fragment; each new
     * launch overwrites it.
     */
    static String val = "";

    /**
     * Toast texts shown by the fragment's range checks and by the graph screen.
     */
    static String MSG1 = "Refresh time should be between 10ms to 100000ms";
    static String MSG2 = "Data point should be between 1 to 100000";
    static String MSG3 = "This feature require purchase.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        // Set before the fragment transaction so that onCreatePreferences, which runs once the
        // commit is carried out, already sees the key.
        setting_subMenu.val = intent.getDataString();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new settings())
                .commit();

        // A null data string makes the switch throw NullPointerException, as does a missing action
        // bar; both are caught, so the screen opens with its default title. A key not listed also
        // keeps the default title.
        try {
            switch (setting_subMenu.val) {
                case "setting_cat12":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat12);
                    break;
                case "setting_cat13":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat13);
                    break;
                case "setting_cat14":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat14);
                    // Of the screens named here, only this one warns on open in the activity; the
                    // graph screen's warning comes from the fragment.
                    Toast.makeText(this, getString(R.string.purchase_required), Toast.LENGTH_LONG).show();
                    break;
                case "setting_cat24":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat24);
                    break;
                case "setting_cat27":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat27);
                    break;
                case "setting_cat28":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat28);
                    break;
                case "setting_cat22":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat22);
                    break;
                case "setting_cat26":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat26);
                    break;
                case "setting_cat210":
                    Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.setting_cat210);
                    break;
            }
        } catch (NullPointerException ignored) {
        }


        // The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Treats the up arrow as back, so it leaves this screen the same way as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Returning false tells the navigation view not to mark the item as selected; no item is
        // handled here.
        return false;
    }


    /**
     * Public and static so the fragment manager can recreate it with its no-argument constructor;
     * all its state comes from val and the default SharedPreferences.
     */
    public static class settings extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // Only the location, clock, escape-sequence and graph screens register the change
            // listener; edits on the other four screens are stored without checks. A key matching
            // no case leaves the screen empty.
            switch (setting_subMenu.val) {
                case "setting_cat12":
                    setPreferencesFromResource(R.xml.settings12_bluetooth, rootKey);
                    break;
                case "setting_cat13":
                    setPreferencesFromResource(R.xml.settings13_serial, rootKey);
                    break;
                case "setting_cat14":
                    setPreferencesFromResource(R.xml.settings14_tabs, rootKey);
                    break;
                case "setting_cat24":
                    setPreferencesFromResource(R.xml.settings24_joystick, rootKey);
                    break;
                case "setting_cat27":
                    setPreferencesFromResource(R.xml.settings27_location, rootKey);
                    // Summaries are filled here from the stored values because the listener fires
                    // only on later changes; "1000" is shown when nothing is stored yet.
                    PreferenceManager.getDefaultSharedPreferences(this.requireActivity()).registerOnSharedPreferenceChangeListener(this);
                    SharedPreferences sharedPreferences27 = PreferenceManager.getDefaultSharedPreferences(this.requireActivity());
                    (findPreference("location_setting1")).setSummary((sharedPreferences27.getString("location_setting1", "1000")));

                    break;
                case "setting_cat28":
                    setPreferencesFromResource(R.xml.settings28_rtc, rootKey);
                    PreferenceManager.getDefaultSharedPreferences(this.requireActivity()).registerOnSharedPreferenceChangeListener(this);
                    SharedPreferences sharedPreferences28 = PreferenceManager.getDefaultSharedPreferences(this.requireActivity());

                    // The custom format field is editable only while the format list holds
                    // "Custom"; onSharedPreferenceChanged applies the same rule again whenever the
                    // list changes.
                    if (sharedPreferences28.getString("rtc_setting1", "yyyy-MM-dd HH:mm:ss").equals("Custom")) {
                        (findPreference("rtc_setting2")).setEnabled(true);
                        (findPreference("rtc_setting2")).setSummary((sharedPreferences28.getString("rtc_setting2", "yyyy-MM-dd HH:mm:ss")));
                    } else
                        (findPreference("rtc_setting2")).setEnabled(false);
                    (findPreference("rtc_setting3")).setSummary((sharedPreferences28.getString("rtc_setting3", "1000")));
                    break;
                case "setting_cat22":
                    setPreferencesFromResource(R.xml.settings22_escape_sequence, rootKey);
                    PreferenceManager.getDefaultSharedPreferences(this.requireActivity()).registerOnSharedPreferenceChangeListener(this);
                    SharedPreferences sharedPreferences22 = PreferenceManager.getDefaultSharedPreferences(this.requireActivity());

                    // Both custom fields follow the line-ending list: they are enabled only for
                    // "Custom" and disabled for any other choice, such as the default "No line
                    // ending".
                    if (sharedPreferences22.getString("escape_setting1", "No line ending").equals("Custom")) {
                        (findPreference("escape_setting2")).setEnabled(true);
                        (findPreference("escape_setting3")).setEnabled(true);
                        (findPreference("escape_setting3")).setSummary((sharedPreferences22.getString("escape_setting3", "\\n")));

                    } else {
                        (findPreference("escape_setting2")).setEnabled(false);
                        (findPreference("escape_setting3")).setEnabled(false);
                    }
                    (findPreference("escape_setting3")).setSummary((sharedPreferences22.getString("escape_setting3", "\\n")));
                    break;
                case "setting_cat26":
                    setPreferencesFromResource(R.xml.settings26_graph, rootKey);
                    // The purchase notice is shown every time the graph screen is built, including
                    // after the fragment is recreated.
                    toast_diplay(MSG3);
                    PreferenceManager.getDefaultSharedPreferences(this.requireActivity()).registerOnSharedPreferenceChangeListener(this);
                    SharedPreferences sharedPreferences26 = PreferenceManager.getDefaultSharedPreferences(this.requireActivity());
                    (findPreference("graph_setting2")).setSummary((sharedPreferences26.getString("graph_setting2", "1000")));

                    break;
                case "setting_cat210":
                    setPreferencesFromResource(R.xml.settings210_color, rootKey);

                    break;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registrations in onCreatePreferences, so the destroyed fragment stops
            // receiving preference changes.
            PreferenceManager.getDefaultSharedPreferences(this.requireActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Interval keys must hold an integer from 11 to 100000, the data-point key one from 1 to
         * 100000. Anything else is rewritten to "1000" through the preference itself, so its dialog
         * shows it, and a toast is shown. For example, "10" is reset, while "11" and "100000" are
         * kept. Non-numeric text is stored as "0" and so takes the same reset.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // The try covers every case: a bad number goes to the first catch, and any other
            // failure, such as findPreference returning null or a failed cast, is dropped while
            // the stored value stays as written.
            try {
                switch (s) {
                    // Example: entering "5" parses to 5. The write-back stores the same text, so
                    // no extra event fires. The range check then fails, and setText("1000")
                    // persists "1000", which calls this method again with an in-range value.
                    case "location_setting1": {

                        int limit = Integer.parseInt(sharedPreferences.getString(s, "1000"));
                        // Writes back the parsed form, so "0050" becomes "50".
                        sharedPreferences.edit().putString(s, String.valueOf(limit)).apply();
                        if (limit <= 10 || limit > 100000) {

                            ((EditTextPreference) findPreference(s)).setText("1000");
                            toast_diplay(MSG1);
                        }
                        (findPreference(s)).setSummary((sharedPreferences.getString(s, "1000")));
                        break;
                    }
                    // Switching to "Custom" also refreshes the custom field's summary, which may
                    // not have been set while the field was disabled.
                    case "rtc_setting1":
                        if (sharedPreferences.getString(s, "yyyy-MM-dd HH:mm:ss").equals("Custom")) {
                            (findPreference("rtc_setting2")).setEnabled(true);
                            (findPreference("rtc_setting2")).setSummary((sharedPreferences.getString("rtc_setting2", "yyyy-MM-dd HH:mm:ss")));
                        } else
                            (findPreference("rtc_setting2")).setEnabled(false);
                        break;
                    case "rtc_setting2":
                        (findPreference("rtc_setting2")).setSummary((sharedPreferences.getString("rtc_setting2", "yyyy-MM-dd HH:mm:ss")));
                        break;
                    case "rtc_setting3": {
                        // Same check and reset as the location interval; the summary is read back
                        // from storage, so an out-of-range entry shows "1000".
                        int limit = Integer.parseInt(sharedPreferences.getString(s, "1000"));
                        sharedPreferences.edit().putString(s, String.valueOf(limit)).apply();
                        if (limit <= 10 || limit > 100000) {
                            ((EditTextPreference) findPreference(s)).setText("1000");
                            toast_diplay(MSG1);
                        }
                        (findPreference("rtc_setting3")).setSummary((sharedPreferences.getString("rtc_setting3", "1000")));
                        break;
                    }
                    case "escape_setting1":
                        // Unlike onCreatePreferences, a non-custom choice here leaves
                        // escape_setting3's summary as it was.
                        if (sharedPreferences.getString(s, "No line ending").equals("Custom")) {
                            (findPreference("escape_setting2")).setEnabled(true);
                            (findPreference("escape_setting3")).setEnabled(true);
                            (findPreference("escape_setting3")).setSummary((sharedPreferences.getString("escape_setting3", "\\n")));
                        } else {
                            (findPreference("escape_setting2")).setEnabled(false);
                            (findPreference("escape_setting3")).setEnabled(false);
                        }
                        break;
                    case "escape_setting3":
                        (findPreference(s)).setSummary((sharedPreferences.getString(s, "\\n")));
                        break;
                    case "graph_setting2": {

                        // Data points accept 1, unlike the intervals: "1" is kept, while "0"
                        // resets to "1000" with MSG2.
                        int limit = Integer.parseInt(sharedPreferences.getString(s, "1000"));
                        sharedPreferences.edit().putString(s, String.valueOf(limit)).apply();
                        if (limit < 1 || limit > 100000) {
                            ((EditTextPreference) findPreference(s)).setText("1000");
                            toast_diplay(MSG2);
                        }
                        (findPreference(s)).setSummary((sharedPreferences.getString(s, "1000")));
                        break;
                    }
                }
            } catch (NumberFormatException e) {
                // Parsing happens only in the location, clock-interval and data-point cases, so
                // only those three keys can reach this branch.
                sharedPreferences.edit().putString(s, "0").apply();
            } catch (Exception ignored) {
            }
        }

        /**
         * Shows a long toast with the activity as context. If that throws, it retries with
         * getContext on API 23 and above, and drops any second failure, so no exception reaches
         * the preference callbacks.
         */
        void toast_diplay(String s) {
            try {
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }


}
