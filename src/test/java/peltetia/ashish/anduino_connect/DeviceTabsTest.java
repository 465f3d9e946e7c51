/*
 * Tests the main screen's phone-feature tabs end to end, with a linked Bluetooth socket as the
 * device. Each test calls start(), switches to a tab, then feeds in one kind of input: a sensor
 * event, location fix, GNSS status, camera frame, NFC tag, speech result, SMS broadcast or device
 * line. It checks both the text shown and the bytes the app wrote to the socket. start() drains
 * the socket's output sink, and so does each sent() call, so every assertion sees only what was
 * written since the last read. A socket still connected from an earlier test is reused, and
 * reset() clears the reward_point and full_version flags that start() and some tests set.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connect_display;
import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connection;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.settings.setting25_sensors;
import peltetia.ashish.anduino_connect.tab_view.color_sensor;
import peltetia.ashish.anduino_connect.tab_view.getcard;
import stubs.Phone;

/** Jobs J8, J10, J12 to J17: the phone-part tabs of the main screen, with the Bluetooth link as the device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabsTest {
    Anduino_connect main;
    /**
     * Output sink of the linked socket; reading it consumes the bytes the app has sent.
     */
    PipedInputStream device;

    @After
    public void reset() {
        Until.settle();
        Anduino_connect.reward_point = false;
        Anduino_connect.full_version = false;
    }

    static BluetoothSocket socket() {
        return ReflectionHelpers.getStaticField(bt_connection.class, "btSocket");
    }

    /** Starts the app (storage allowed), waits for the unpaid answer, links the device once through the Connect screen. */
    void start(String... permissions) throws Exception {
        // Storage permission is always granted, then any the test names; with no arguments nothing
        // more is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        main = Phone.launch();
        // The wait ends once base_key has been written to the activity's own preferences.
        Until.done(() -> main.getPreferences(0).contains("base_key"));
        // The Connect screen is used only when there is no live socket; a link left up by an
        // earlier test is kept.
        if (socket() == null || !socket().isConnected()) {
            NavigationView drawer = main.findViewById(R.id.nav_option);
            // Selecting the drawer item starts the connect activity; started("connect") then finds
            // that intent among those the main activity launched.
            main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_connect));
            bt_connect_display screen = Robolectric.buildActivity(bt_connect_display.class, started("connect")).setup().get();
            ((EditText) screen.findViewById(R.id.bt_address)).setText("00:11:22:33:44:55");
            screen.findViewById(R.id.connect).performClick();
            // The wait also requires a thread named "bluetooth", so the reader is running before a
            // test feeds device input.
            Until.done(() -> socket() != null && socket().isConnected()
                    && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("bluetooth")));
        }
        device = shadowOf(socket()).getOutputStreamSink();
        // Discards bytes already in the sink, such as those from an earlier test, so sent() sees
        // only this test's output.
        device.skip(device.available());
        // Set after linking; the NFC tests show that with reward_point false a card is listed but
        // nothing is sent.
        Anduino_connect.reward_point = true;
    }

    /**
     * Pops started activities in order until one has the given action, dropping those before it;
     * if none matches, the queue yields null and the loop throws a NullPointerException.
     */
    Intent started(String action) {
        Intent i;
        do i = shadowOf(main).getNextStartedActivity(); while (!action.equals(i.getAction()));
        return i;
    }

    /**
     * Reads every byte now available in one go and decodes it as UTF-8; bytes written later are
     * left for the next call.
     */
    String sent() throws Exception {
        byte[] b = new byte[device.available()];
        device.read(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    void fromDevice(String text) throws Exception {
        shadowOf(socket()).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Tab labels are compared in upper case, and the main looper is idled so work posted by the
     * switch has run before views are read.
     */
    void tab(int title) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (main.getString(title).toUpperCase().equals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        ShadowLooper.idleMainLooper();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    /**
     * Tests add their sensors before start(), so they are already registered with the shadow
     * manager when the app launches.
     */
    static Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(s);
        return s;
    }

    /**
     * Builds one event with the given values and a fixed timestamp of 1, and delivers it to the
     * listeners registered on the shadow manager.
     */
    static void event(Sensor s, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(1).build());
    }

    /**
     * Only the accelerometer x box and the rotation-vector scalar box are ticked, so 9.806 goes
     * out rounded as AX9.81, the fourth rotation value goes out as S0.5, and no AY line is sent.
     */
    @Test
    public void sensorsChosenInSettingsAreShownAndSent() throws Exception {
        Sensor acc = sensor(Sensor.TYPE_ACCELEROMETER), rot = sensor(Sensor.TYPE_ROTATION_VECTOR);
        start();
        Activity settings = Robolectric.buildActivity(setting25_sensors.class).setup().get();
        settings.findViewById(R.id.accelero_x_axis_check_box).performClick();
        settings.findViewById(R.id.rotation_vector_scalar_check_box).performClick();
        tab(R.string.title_section4);
        event(acc, 9.806f, 1f, 2f);
        event(rot, 0.1f, 0.2f, 0.3f, 0.5f);
        // Advances the main looper by 600 ms so posts delayed by up to that much run before the
        // views are read.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.x_axis) + "9.81", text(R.id.accelerometer_sensor_text_1_value).trim());
        assertTrue(text(R.id.rotation_vector_sensor_text_2_value).endsWith("\n0.5"));
        String sent = sent();
        assertTrue(sent, sent.contains("AX9.81\n") && sent.contains("S0.5\n") && !sent.contains("AY"));
    }

    /**
     * Builds a GPS fix whose speed is in metres per second, with a fixed time of 1000 ms.
     */
    Location fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setTime(1000);
        return l;
    }

    @Test
    public void locationFixesAreShownKeptSentAndSatellitesListed() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        tab(R.string.title_section6);
        LocationManager lm = main.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.start_sending).performClick();
        ShadowLooper.idleMainLooper();
        started(Settings.ACTION_LOCATION_SOURCE_SETTINGS); // GPS off: Start opens the location settings
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the provider back on, the fix at 52.5, 13.25 must be shown, sent as one LA line and
        // one LO line, and added to the history.
        shadowOf(lm).simulateLocation(fix(52.5, 13.25, 2));
        ShadowLooper.idleMainLooper();
        assertEquals("52.5", text(R.id.latitude));
        assertEquals("LA52.5\nLO13.25\n", sent());
        main.findViewById(R.id.show_history).performClick();
        assertTrue(text(R.id.location_history).contains("Latitude: 52.5 -- Longitude: 13.25\n"));
        // One GPS satellite with id 7, C/N0 31, elevation 40 and azimuth 120, used in the fix; the
        // tab should list PNR 7, SNR 31.0 and a count of 1.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 31f, 40f, 120f, false, false, true, false, 0, false, 0).build());
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.show_satellite).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.satellite_history).getVisibility());
        assertEquals(main.getString(R.string.pnr) + "\n7", text(R.id.satellite_connected_pnr));
        assertEquals(main.getString(R.string.snr) + "\n31.0", text(R.id.satellite_connected_snr));
        assertEquals(main.getString(R.string.no_of_satellite) + "1", text(R.id.satellite_count));
        // After Stop the satellite list is no longer updated.
        main.findViewById(R.id.stop_tracking).performClick();
        // An empty status arriving after Stop must leave the count at 1.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder().build());
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.no_of_satellite) + "1", text(R.id.satellite_count));
    }

    /**
     * With only speed enabled, each fix goes out as a single SP line; 10 m/s becomes 0.01 km/s, 36
     * km/h, about 22.369 mph, about 19.438 knots, 10 m/s and 36000 m/h, each checked to within
     * 1e-6.
     */
    @Test
    public void speedIsSentInTheChosenUnit() throws Exception {
        start(Manifest.permission.ACCESS_FINE_LOCATION);
        shared_preference_service prefs = new shared_preference_service();
        prefs.writeBoolean(main, "location_latitude", false);
        prefs.writeBoolean(main, "location_longitude", false);
        prefs.writeBoolean(main, "location_speed", true);
        String[] units = {"Kilometer/second", "Kilometer/hour", "Miles/hour", "Knot", "Meter/second", "Meter/hour"};
        double[] speeds = {0.01, 36, 22.369362921, 19.438444924, 10, 36000};
        for (int u = 0; u < units.length; u++) {
            prefs.writeString(main, "location_speed_unit", units[u]);
            // Switching to section 7 and back to section 6 shows the location tab again after each
            // new unit is written, before Start is pressed.
            tab(R.string.title_section7);
            tab(R.string.title_section6);
            main.findViewById(R.id.start_sending).performClick();
            ShadowLooper.idleMainLooper();
            shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix(1, 2, 10));
            ShadowLooper.idleMainLooper();
            String sent = sent();
            assertTrue(units[u], sent.startsWith("SP") && sent.endsWith("\n"));
            // substring(2) drops the SP prefix; parseDouble ignores the trailing newline as
            // whitespace.
            assertEquals(units[u], speeds[u], Double.parseDouble(sent.substring(2)), 1e-6);
        }
    }

    /** Fills an NV21 frame so that the centre pixel decodes to (181, 116, 65), and hands it to the preview. */
    void frame() {
        // The preview's first child is a SurfaceView; calling surfaceCreated on each registered
        // callback stands for the surface appearing.
        FrameLayout preview = main.findViewById(R.id.camera_preview);
        SurfaceHolder holder = ((android.view.SurfaceView) preview.getChildAt(0)).getHolder();
        for (SurfaceHolder.Callback c : shadowOf((android.view.SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(holder);
        // The camera is read from the view's mCamera field by reflection; its preview size sets
        // the frame size.
        Camera camera = ReflectionHelpers.getField(preview.getChildAt(0), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full luma plane followed by a half-size interleaved chroma plane: a 4x2
        // preview needs 8 + 4 = 12 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 128);
        // NV21 stores V before U, so every pixel gets V = 160 and U = 96 over luma 128.
        for (int i = size.width * size.height; i < nv21.length; i += 2) {
            nv21[i] = (byte) 160;
            nv21[i + 1] = (byte) 96;
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /**
     * With the default format, the centre pixel is shown one channel per line and sent as
     * CR181G116B65A1.
     */
    @Test
    public void colourTabShowsAndSendsThePreviewCentre() throws Exception {
        start(Manifest.permission.CAMERA);
        tab(R.string.title_section8);
        frame();
        assertEquals("R:181\nG:116\nB:65\nA:1", text(R.id.color_data_text));
        assertEquals("CR181G116B65A1\n", sent());
    }

    @Test
    public void colourFormats() throws Exception {
        start(Manifest.permission.CAMERA);
        // Expected forms of the one pixel: HEX b57441 is 181, 116 and 65 in hexadecimal. The
        // percentages 181/255 ≈ 70.98, 116/255 ≈ 45.49 and 65/255 ≈ 25.49 are expected as 70, 45
        // and 25. HSV hue is 60 × 51 / 116 ≈ 26.4, saturation 116/181 ≈ 64% and value ≈ 70.98%.
        String[][] formats = {{"HEX", "Cb57441"}, {"RGB Percentage", "CR70G45B25"}, {"RGB", "CR181G116B65"}, {"HSV", "CH26S64V70"}};
        for (String[] f : formats) {
            new shared_preference_service().writeString(main, "color_setting1", f[0]);
            // The tab switch makes the colour tab show again with the newly written format.
            tab(R.string.title_section7);
            tab(R.string.title_section8);
            frame();
            assertEquals(f[0], f[1] + "\n", sent());
        }
        // After the loop, HSV, the last format written, is the one on screen.
        assertEquals("H:26°\nS:64%\nV:70%", text(R.id.color_data_text));
    }

    /**
     * With full_version false the first line only goes into the history; once it is true the next
     * line also posts one notification, whose channel must exist.
     */
    @Test
    public void notificationTabKeepsLinesAndPostsThemInFullVersion() throws Exception {
        start();
        tab(R.string.title_section9);
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        fromDevice("Door open\n");
        Until.done(() -> text(R.id.notification_history).equals("Door open\n"));
        assertEquals(0, shadowOf(nm).size());
        Anduino_connect.full_version = true;
        fromDevice("Lamp on\n");
        Until.done(() -> shadowOf(nm).size() == 1);
        assertEquals("Door open\nLamp on\n", text(R.id.notification_history));
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));
    }

    /**
     * NFC hardware and the system feature are switched on before start(); reward_point is set
     * after start(), which would otherwise leave it true.
     */
    void card(Tag tag, boolean reward) throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        start();
        tab(R.string.title_section10);
        Anduino_connect.reward_point = reward;
        // The tag arrives through onNewIntent of the getcard activity built from the intent the
        // NFC tab started.
        Robolectric.buildActivity(getcard.class, started("getcard")).setup()
                .newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    @Test
    public void nfcCardIsShownAndItsIdSent() throws Exception {
        // The three id bytes are shown as upper-case hex pairs with spaces and sent joined, as
        // ID04A1B2.
        card(Tag.createMockTag(new byte[]{4, (byte) 0xA1, (byte) 0xB2}, new int[]{1}, new Bundle[]{new Bundle()}, 0), true);
        assertEquals(main.getString(R.string.card_id) + "04 A1 B2", text(R.id.has_nfc));
        assertTrue(text(R.id.list_history).contains("04 A1 B2\n" + main.getString(R.string.technologies) + "NfcA"));
        assertEquals("ID04A1B2\n", sent());
    }

    @Test
    public void nfcCardTextIsListedButNotSentWithoutReward() throws Exception {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", "Room 4"), NdefRecord.createUri("https://example.org/door")));
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A one-byte id with an NDEF message of a text record and a URI record; with reward_point
        // false both record texts are listed but the sink stays empty.
        card(Tag.createMockTag(new byte[]{0x0F}, new int[]{1, 6}, new Bundle[]{new Bundle(), ndef}, 0), false);
        assertTrue(text(R.id.list_history).endsWith("0F\n" + main.getString(R.string.technologies) + "NfcA, Ndef\nRoom 4\nhttps://example.org/door"));
        assertEquals("", sent());
    }

    @Test
    public void proximityReadingIsShownAndSent() throws Exception {
        Sensor prox = sensor(Sensor.TYPE_PROXIMITY);
        start();
        tab(R.string.title_section11);
        // The 4.9 reading is expected shown and sent as 4, its whole-number part.
        event(prox, 4.9f);
        assertEquals("4", text(R.id.text_proximity));
        assertEquals("PX4\n", sent());
    }

    @Test
    public void spokenWordsAreShownAndSent() throws Exception {
        start();
        tab(R.string.title_section12);
        main.findViewById(R.id.speech_button).performClick();
        // The speech button starts the recognizer for a result; the reply offers two candidates,
        // and only the first is shown and sent.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        ArrayList<String> words = new ArrayList<>(Arrays.asList("lights on", "light son"));
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, words));
        assertEquals("lights on", text(R.id.speech_text));
        assertEquals("lights on\n", sent());
    }

    @Test
    public void smsIsForwardedToTheDeviceAndDeviceTextShown() throws Exception {
        start();
        tab(R.string.title_section19);
        java.util.HexFormat hex = java.util.HexFormat.of();
        byte[] pdu = hex.parseHex("00040A81214365870900009930925161958007CC701B0E7ABB01");
        // Each PDU goes into the pdus extra with format 3gpp, as an SMS_RECEIVED broadcast carries
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        ShadowLooper.idleMainLooper();
        // The received text is shown with a "< " prefix and forwarded as one line; the device's
        // reply is shown with "> ".
        assertTrue(text(R.id.gsm_message).endsWith("\n< Lamp on\n"));
        assertEquals("Lamp on\n", sent());
        fromDevice("OK\n");
        Until.done(() -> text(R.id.gsm_message).endsWith("< Lamp on\n> OK\n"));
        // a two-part SMS ("Door 2 " + "unlock now") goes out whole
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{hex.parseHex("00440A8121436587090000993092516195800E05000302020188EFB71C240301"),
                        hex.parseHex("00440A81214365870900009930925161958011050003020202EA6EF67BBC06B9DF77")}));
        ShadowLooper.idleMainLooper();
        // Both PDUs arrive in one broadcast and must leave as a single line.
        assertEquals("Door 2 unlock now\n", sent());
    }
}
