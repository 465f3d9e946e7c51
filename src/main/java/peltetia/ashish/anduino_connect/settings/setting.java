package peltetia.ashish.anduino_connect.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import peltetia.ashish.anduino_connect.R;

/**
 * Main settings screen: night mode, connectivity mode and one entry per category. The entries
 * start their screens through the intents in setting_main.xml.
 */
public class setting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new settings())
                .commit();
    }

    public static class settings extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.setting_main, rootKey);

            ListPreference connectivity = findPreference("connectivity_mode");
            connectivity.setEntries(new CharSequence[]{"Bluetooth", "USB serial"});
            connectivity.setEntryValues(new CharSequence[]{"1", "2"});

            // Applied at once; open AppCompat activities are recreated in the new mode.
            findPreference("night_mode").setOnPreferenceChangeListener((preference, newValue) -> {
                AppCompatDelegate.setDefaultNightMode((Boolean) newValue ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                return true;
            });
        }
    }
}
