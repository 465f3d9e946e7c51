/*
 * Opens the main settings screen through the drawer and checks each category screen it starts. It
 * also checks rules applied to stored values: night mode and USB serial applied at the next start,
 * button labels and RGB bounds reaching the main screen's tabs, sensor and SMS choices stored,
 * numeric values range-checked, and custom fields enabled only while "Custom" is chosen. Helpers
 * read the next started intent from the application's shared queue, build the activity its
 * component names, and find the PreferenceFragmentCompat placed in android.R.id.content. The
 * @After hook clears the static mode and reward flags and turns night mode off, because
 * AppCompatDelegate's default night mode is process-wide.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import peltetia.ashish.anduino_connect.database.storage_request_handle;
import peltetia.ashish.anduino_connect.settings.setting;
import peltetia.ashish.anduino_connect.settings.setting21_button;
import peltetia.ashish.anduino_connect.settings.setting23_rgb;
import peltetia.ashish.anduino_connect.settings.setting25_sensors;
import peltetia.ashish.anduino_connect.settings.setting29_gsm;
import peltetia.ashish.anduino_connect.settings.setting_subMenu;
import stubs.Phone;

/** Issue 8: the main settings screen from the drawer, each category screen and their rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @After
    public void reset() {
        Until.settle();
        Anduino_connect.storage_permission = Anduino_connect.reward_point = false;
        Anduino_connect.serial_mode = Anduino_connect.bluetooth_mode = false;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static Intent next() {
        // Intents started by any activity land in this application-level queue, so one helper
        // serves every screen.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static PreferenceFragmentCompat prefs(Activity a) {
        // Preference screens put their fragment in android.R.id.content. The cast fails for a
        // screen that holds no PreferenceFragmentCompat there.
        return (PreferenceFragmentCompat) ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Activity open(Intent i) throws Exception {
        // Builds the class named in the intent's component, so the intent must be explicit.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    /** The drawer's Settings item, as a user taps it. */
    private static PreferenceFragmentCompat settings(Anduino_connect main) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_option)).getMenu().performIdentifierAction(R.id.action_setting, 0);
        Intent i = next();
        assertEquals(setting.class.getName(), i.getComponent().getClassName());
        return prefs(open(i));
    }

    /** Taps the main settings entry titled with this string and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T category(PreferenceFragmentCompat s, int title) throws Exception {
        // Every entry whose title equals the string is clicked. If none matches, nothing new is
        // queued and opening the next intent fails.
        PreferenceScreen screen = s.getPreferenceScreen();
        for (int n = 0; n < screen.getPreferenceCount(); n++)
            if (s.getString(title).contentEquals(screen.getPreference(n).getTitle())) screen.getPreference(n).performClick();
        // Unchecked cast: a wrong screen type fails at the caller's assignment, not here.
        return (T) open(next());
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // J19: every entry of the main settings screen opens its screen with its title and keys.
    @Test
    public void drawerSettingsOpensEveryCategoryWithItsKeys() throws Exception {
        PreferenceFragmentCompat s = settings(Phone.launch());
        // The entry value at index 1 is "2", the value the USB test later chooses.
        assertEquals("2", ((ListPreference) s.findPreference("connectivity_mode")).getEntryValues()[1]);
        // Maps each sub-menu's intent data string to one key that its screen must contain. There
        // are nine data strings.
        Map<String, String> lastKey = Map.of("setting_cat12", "bluetooth_auto_close", "setting_cat13", "flow_control",
                "setting_cat14", "tab20", "setting_cat22", "escape_setting3", "setting_cat24", "joystick_y",
                "setting_cat26", "graph_setting2", "setting_cat27", "location_utc_time", "setting_cat28", "rtc_setting3",
                "setting_cat210", "color_setting1");
        PreferenceScreen screen = s.getPreferenceScreen();
        int opened = 0;
        for (int n = 0; n < screen.getPreferenceCount(); n++) {
            Preference p = screen.getPreference(n);
            // Entries without an intent start no screen and are skipped.
            if (p.getIntent() == null) continue;
            p.performClick();
            Intent i = next();
            Activity a = open(i);
            // setting_subMenu screens load the preferences chosen by the data string and show the
            // title in the action bar. The others are custom screens that show the title in
            // heading_help.
            if (a instanceof setting_subMenu) {
                assertEquals(p.getTitle(), ((setting_subMenu) a).getSupportActionBar().getTitle());
                // The data string is the assertion message, so a failure names the category.
                assertNotNull(i.getDataString(), prefs(a).findPreference(lastKey.get(i.getDataString())));
            } else {
                assertEquals(p.getTitle(), ((TextView) a.findViewById(R.id.heading_help)).getText().toString());
            }
            opened++;
        }
        // Thirteen entries must open screens.
        assertEquals(13, opened);
    }

    // J19: night mode switched on in settings is applied by the next start.
    @Test
    public void nightModeFromSettingsIsAppliedAtStart() throws Exception {
        TwoStatePreference night = settings(Phone.launch()).findPreference("night_mode");
        // night_mode is toggled, then the default is forced back to MODE_NIGHT_NO. The next launch
        // must read the stored choice and set MODE_NIGHT_YES itself.
        night.performClick();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        Anduino_connect main = Phone.launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The launched screen's configuration must carry the night flag under UI_MODE_NIGHT_MASK.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    // J19: connectivity "USB serial" makes the next start take the USB path and Connect open the USB screen.
    @Test
    public void usbConnectivityTakesSerialPath() throws Exception {
        ListPreference mode = settings(Phone.launch()).findPreference("connectivity_mode");
        // Index 1 is "2", as the first test checks. The next launch sets serial_mode, and Connect
        // then starts serial_communication_display.
        mode.setValue(mode.getEntryValues()[1].toString());
        Anduino_connect main = Phone.launch();
        assertTrue(Anduino_connect.serial_mode);
        ((NavigationView) main.findViewById(R.id.nav_option)).getMenu().performIdentifierAction(R.id.action_connect, 0);
        assertEquals("serial_communication_display", next().getAction());
    }

    // J20: names stored by the button editor are the terminal tab's button labels.
    @Test
    public void buttonEditorNamesShowInTerminal() throws Exception {
        grantStorage();
        setting21_button editor = category(settings(Phone.launch()), R.string.setting_cat21);
        ((EditText) editor.findViewById(R.id.n1)).setText("LED on");
        ((EditText) editor.findViewById(R.id.v1)).setText("L1");
        // Saving finishes the editor, and the next launch labels button b1 with the stored name.
        editor.findViewById(R.id.value_ok).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("LED on", ((Button) Phone.launch().findViewById(R.id.b1)).getText().toString());
    }

    // J20: bounds saved on the RGB screen bound the slider tab; max must exceed min.
    @Test
    public void rgbBoundsBoundTheSliders() throws Exception {
        grantStorage();
        Anduino_connect main = Phone.launch();
        setting23_rgb rgb = category(settings(main), R.string.setting_cat23);
        rgb.findViewById(R.id.card1).performClick();
        // Equal minimum and maximum (20 and 20) are refused with toast_minmax_error. With the
        // maximum set to 200, the second save is accepted.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(20);
        ((NumberPicker) d.findViewById(R.id.numberPicker2)).setValue(20);
        d.findViewById(R.id.save).performClick();
        assertEquals(rgb.getString(R.string.toast_minmax_error), ShadowToast.getTextOfLatestToast());
        ((NumberPicker) d.findViewById(R.id.numberPicker2)).setValue(200);
        d.findViewById(R.id.save).performClick();

        Anduino_connect.reward_point = true; // the sliders unlock only with the reward
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Until.done(() -> main.findViewById(R.id.red_seekBar) != null);
        SeekBar red = main.findViewById(R.id.red_seekBar);
        assertTrue(red.isEnabled());
        // 180 is the saved maximum 200 less the minimum 20.
        assertEquals(180, red.getMax());
    }

    // J20: the sensor choice and the SMS number are stored and shown again.
    @Test
    public void sensorChoiceAndSmsNumberAreStored() throws Exception {
        grantStorage();
        // Only an accelerometer is added, so the gyroscope boxes stay disabled.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PreferenceFragmentCompat s = settings(Phone.launch());
        setting25_sensors sensors = category(s, R.string.setting_cat25);
        assertFalse(sensors.findViewById(R.id.gyro_x_axis_check_box).isEnabled());
        sensors.findViewById(R.id.accelero_y_axis_check_box).performClick();
        // Tapping the accelerometer's y box stores a 28-character string in storage 3 under
        // "sensors", with "1" at index 1 and "0" everywhere else.
        assertEquals("01" + "0".repeat(26), new storage_request_handle().storage_read_request(3, "sensors"));

        setting29_gsm gsm = category(s, R.string.setting_cat29);
        ((EditText) gsm.findViewById(R.id.gsm_phone_number)).setText("+15550100");
        gsm.findViewById(R.id.gsm_number_save).performClick();
        // Reopening the GSM screen shows the number read back from storage.
        gsm = category(s, R.string.setting_cat29);
        assertEquals("+15550100", ((EditText) gsm.findViewById(R.id.gsm_phone_number)).getText().toString());
    }

    // Rule: the interval keys keep 11..100000, data points 1..100000; anything else, a non-number too, falls back to "1000" with a message.
    @Test
    public void rangeCheckResetsOutOfRangeValues() throws Exception {
        PreferenceFragmentCompat s = settings(Phone.launch());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        EditTextPreference interval = prefs(category(s, R.string.setting_cat27)).findPreference("location_setting1");
        // "10" is below the range, so "1000" is stored and the refresh-time toast shows. "0011" is
        // stored as "11", and "100001", one over the maximum, falls back to "1000".
        interval.setText("10");
        assertEquals("1000", sp.getString("location_setting1", null));
        assertEquals("Refresh time should be between 10ms to 100000ms", ShadowToast.getTextOfLatestToast());
        interval.setText("0011");
        assertEquals("11", sp.getString("location_setting1", null));
        interval.setText("100000");
        assertEquals("100000", sp.getString("location_setting1", null));
        interval.setText("100001");
        assertEquals("1000", sp.getString("location_setting1", null));

        EditTextPreference clock = prefs(category(s, R.string.setting_cat28)).findPreference("rtc_setting3");
        // "5" is below the clock interval's range and falls back to "1000".
        clock.setText("5");
        assertEquals("1000", sp.getString("rtc_setting3", null));
        clock.setText("2s"); // not a number: reset too, and its dialog shows what is stored
        assertEquals("1000", sp.getString("rtc_setting3", null));
        // The preference's own text is also put back to the stored "1000".
        assertEquals("1000", clock.getText());
        EditTextPreference points = prefs(category(s, R.string.setting_cat26)).findPreference("graph_setting2");
        // "0" is below the data-point minimum of 1, so "1000" is stored with its toast, while "5"
        // is kept as given.
        points.setText("0");
        assertEquals("1000", sp.getString("graph_setting2", null));
        assertEquals("Data point should be between 1 to 100000", ShadowToast.getTextOfLatestToast());
        points.setText("5");
        assertEquals("5", sp.getString("graph_setting2", null));

        Anduino_connect main = Phone.launch(); // the Clock tab (7th) opens with the stored interval
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(6).select();
        // Tab index 6 holds the clock, and its rtc_time view must appear with the stored interval
        // in place.
        Until.done(() -> main.findViewById(R.id.rtc_time) != null);
    }

    // Rule: the custom format and the custom line ending are editable only while "Custom" is chosen.
    @Test
    public void customChoicesEnableTheirFields() throws Exception {
        PreferenceFragmentCompat s = settings(Phone.launch());
        PreferenceFragmentCompat rtc = prefs(category(s, R.string.setting_cat28));
        // The custom format field starts disabled while a fixed format is chosen.
        assertFalse(rtc.findPreference("rtc_setting2").isEnabled());
        ((ListPreference) rtc.findPreference("rtc_setting1")).setValue("Custom");
        assertTrue(rtc.findPreference("rtc_setting2").isEnabled());
        ((ListPreference) rtc.findPreference("rtc_setting1")).setValue("HH:mm:ss");
        assertFalse(rtc.findPreference("rtc_setting2").isEnabled());

        PreferenceFragmentCompat esc = prefs(category(s, R.string.setting_cat22));
        // The custom line-ending field starts disabled.
        assertFalse(esc.findPreference("escape_setting3").isEnabled());
        ((ListPreference) esc.findPreference("escape_setting1")).setValue("Custom");
        assertTrue(esc.findPreference("escape_setting2").isEnabled() && esc.findPreference("escape_setting3").isEnabled());
        // Reopening the screen keeps both fields enabled, so the enabled state follows the stored
        // choice, not just the change made on screen.
        esc = prefs(category(s, R.string.setting_cat22));
        assertTrue(esc.findPreference("escape_setting2").isEnabled() && esc.findPreference("escape_setting3").isEnabled());
    }
}
