/*
 * Drives the main screen's tabs over a Bluetooth link made of Robolectric shadows. Before each
 * test a bonded board is connected through the Connect screen. Tests then press views and check
 * the bytes the app wrote to the socket, or feed bytes in and wait for the views to change. The
 * link, the graph and the purchase and reward flags live in static fields, so setup and teardown
 * reset them by reflection around every test.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.tabs.TabLayout;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.BaseSeries;
import com.jjoe64.graphview.series.DataPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;

import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connect_display;
import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connection;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.database.storage_request_handle;
import peltetia.ashish.anduino_connect.settings.setting_subMenu;
import peltetia.ashish.anduino_connect.tab_view.graph_view;
import stubs.Phone;

/** The terminal, slider, joystick, graph, clock and saved-data tabs, with a paired board on the Bluetooth link. */
@RunWith(RobolectricTestRunner.class)
public class TabJobsOverBluetoothTest {
    /**
     * Indexes into the TabLayout, as passed to getTabAt.
     */
    static final int TERMINAL = 0, SLIDER = 1, JOYSTICK = 2, GRAPH = 4, CLOCK = 6, SAVED = 13;
    Anduino_connect main;
    bt_connect_display screen;

    /** A new user with a paired board: start, Connect screen, tap the board, Connect. */
    @Before
    public void connect() throws Exception {
        // Clears any link left over, so the reader wait below can only be met by this test's
        // connection.
        dropLink();
        clearGraph();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice board = adapter.getRemoteDevice("98:D3:31:FB:14:C7");
        shadowOf(board).setName("HC-05");
        // The board is only bonded, not discovered, so it shows in the Connect screen's paired
        // list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(board));
        main = Phone.launch();
        // Waits for the drawer title to show the no-device string, so the main screen has finished
        // starting before the Connect screen opens.
        Until.done(() -> Anduino_connect.item.getTitle().equals(main.getString(R.string.no_device)));
        screen = Robolectric.buildActivity(bt_connect_display.class, new Intent("connect")).setup().get();
        ((TableLayout) screen.findViewById(R.id.paired_list)).getChildAt(1).performClick();
        // The row at index 1 of the paired list, clicked just above, is the board; Connect then
        // opens the socket and starts the app's reading thread.
        screen.findViewById(R.id.connect).performClick();
        // A live thread named "bluetooth" shows the link is up.
        Until.done(() -> reader() != null);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void reset() throws Exception {
        Until.settle();
        dropLink();
        clearGraph();
        // These flags are static and would otherwise carry into the next test.
        Anduino_connect.full_version = false;
        Anduino_connect.reward_point = false;
        constant.TAB_VAL = 0;
    }

    static BluetoothSocket socket() throws Exception {
        // Reads bt_connection's private static socket, which is null while no link has been
        // opened.
        return ReflectionHelpers.getStaticField(bt_connection.class, "btSocket");
    }

    static Thread reader() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("bluetooth") && t.isAlive()) return t;
        return null;
    }

    /** The board goes away: the socket closes, as on a phone the pending read fails, and the link's static state is reset. */
    static void dropLink() throws Exception {
        if (socket() != null) socket().close();
        // Interrupts and joins each reader, then looks again until no live "bluetooth" thread is
        // left.
        for (Thread t; (t = reader()) != null; t.join()) t.interrupt();
        // An empty address and a false status reset the link's static state for the next connect.
        ReflectionHelpers.setStaticField(bt_connection.class, "bt_address", "");
        ReflectionHelpers.setStaticField(bt_connection.class, "connection_status", false);
    }

    /** The graph's series and counters are static: start each test from an empty plot. */
    @SuppressWarnings("unchecked")
    static void clearGraph() throws Exception {
        for (String name : new String[]{"mSeries", "bSeries"}) ((BaseSeries<DataPoint>) ReflectionHelpers.getStaticField(graph_view.class, name)).resetData(new DataPoint[0]);
        // The x counter restarts at 0, so a test's first reading plots at x 0.
        ReflectionHelpers.setStaticField(graph_view.class, "graph2LastXValue", 0d);
        ReflectionHelpers.setStaticField(graph_view.class, "old_data", "");
    }

    static String sent() throws Exception {
        // Reading drains the sink, so each call returns only the bytes written since the previous
        // one; an empty string means nothing was sent in between.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static void assertSentMatches(String regex) throws Exception {
        String s = sent();
        assertTrue(s, s.matches(regex));
    }

    static void receive(String s) throws Exception {
        // The app's reading thread picks these bytes up from the socket's input stream; tests then
        // wait for the result with Until.
        shadowOf(socket()).getInputStreamFeeder().write(s.getBytes(StandardCharsets.UTF_8));
    }

    void pref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(key, value).commit();
    }

    /** Selects a tab; selecting another one first reopens it, as coming back to it does. */
    void select(int tab) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Example: select(TERMINAL) selects SLIDER and then TERMINAL, while select(SLIDER) selects
        // TERMINAL first, so the target tab is always freshly selected even when it is already
        // current.
        for (int t : new int[]{tab == SLIDER ? TERMINAL : SLIDER, tab}) {
            tabs.getTabAt(t).select();
            ShadowLooper.idleMainLooper();
        }
    }

    <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    static void clickPopupItem(int position) {
        // The latest popup window's content is a ListView, and the row at the given position is
        // clicked as a tap would click it.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void terminalSendsEchoesReceivesAndOpensButtonEditor() throws Exception {
        pref("escape_setting1", "Both CR and NL");
        select(TERMINAL);
        view(R.id.b5).performClick();
        ((TextView) view(R.id.send_command)).setText("led on");
        view(R.id.send_command_button).performClick();
        // With "Both CR and NL", the key's 5 and the typed command each leave with CR NL, in the
        // order they were pressed.
        assertEquals("5\r\nled on\r\n", sent());
        TextView shown = view(R.id.text_display);
        assertTrue(shown.getText().toString().endsWith("5\r\nled on\r\n"));
        receive("ok\n");
        // Received text is appended right after the echoed command.
        Until.done(() -> shown.getText().toString().endsWith("led on\r\nok\n"));

        // A long press opens the button editor and sends nothing.
        View b1 = view(R.id.b1);
        long t = SystemClock.uptimeMillis();
        b1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The touch is held for a second of looper time, longer than the long-press timeout, which
        // turns it into a long click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        b1.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("", sent());
        clickPopupItem(0);
        // The popup's first entry starts the button editor with the action "setting21".
        assertEquals("setting21", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void terminalLineEndingsAndCustomPrefixOrSuffix() throws Exception {
        // Each row holds the line-ending choice, the position, the custom text, and the bytes key
        // 1 must send.
        String[][] cases = {{"No line ending", "", "", "1"}, {"Newline", "", "", "1\n"}, {"Carriage return", "", "", "1\r"},
                {"Both NL and CR", "", "", "1\n\r"}, {"Newline starting", "", "", "\n1"},
                {"Both CR and NL starting", "", "", "\r\n1"}, {"Custom", "Starting", "#", "#1"}, {"Custom", "Ending", ";", "1;"}};
        for (String[] c : cases) {
            pref("escape_setting1", c[0]);
            pref("escape_setting2", c[1]);
            pref("escape_setting3", c[2]);
            select(TERMINAL);
            view(R.id.b1).performClick();
            // sent() drains between rows, so each row sees only its own bytes.
            assertEquals(c[0] + " " + c[1], c[3], sent());
        }
    }

    @Test
    public void terminalLogsToDataLogOnlyInFullVersion() throws Exception {
        view(R.id.text_display).performClick();
        clickPopupItem(0);
        // With full_version off, the display popup's first entry only shows a purchase toast.
        assertEquals(main.getString(R.string.purchase_required), lastToast());

        Anduino_connect.full_version = true;
        view(R.id.text_display).performClick();
        clickPopupItem(0);
        // In the full version the same entry toasts the folder it logs into.
        File log = new File(lastToast(), "Data_log.txt");
        view(R.id.b2).performClick();
        receive("ack\n");
        Until.done(() -> ((TextView) view(R.id.text_display)).getText().toString().endsWith("2ack\n"));
        view(R.id.text_display).performClick();
        clickPopupItem(1);
        view(R.id.b3).performClick();
        // Key 3 is pressed after the popup's second entry is chosen. The log still ends in the
        // earlier exchange, which shows that key 3's text was not appended after that choice.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).endsWith("2ack\n"));
    }

    @Test
    public void sliderSendsItsValueFromTheStoredMinimum() throws Exception {
        new storage_request_handle().storage_write_request(3, "redmin", "20");
        new storage_request_handle().storage_write_request(3, "redmax", "200");
        Anduino_connect.reward_point = true;
        select(SLIDER);
        ((SeekBar) view(R.id.red_seekBar)).setProgress(100);
        // The value sent is the stored minimum plus the progress: 20 + 100 = 120, sent as R120
        // followed by a newline.
        assertEquals("R120\n", sent());
        assertEquals("Red - 120", ((TextView) view(R.id.red_text)).getText().toString());
    }

    @Test
    public void sliderBoundsClampAndUnsetOrBadBoundsLock() throws Exception {
        // Pairs of key and value: intensity gets a range of 0 to 255, blue gets a non-numeric
        // minimum, and green gets no bounds.
        String[] stored = {"intensitymin", "0", "intensitymax", "255", "bluemin", "x", "bluemax", "9"};
        for (int i = 0; i < stored.length; i += 2) new storage_request_handle().storage_write_request(3, stored[i], stored[i + 1]);
        Anduino_connect.reward_point = true;
        select(SLIDER);
        SeekBar intensity = view(R.id.led_intensity_seekBar);
        intensity.setProgress(400);
        // A progress of 400 is sent as the maximum, 255.
        assertEquals("I255\n", sent());
        assertTrue(intensity.isEnabled());
        // A bad or missing bound leaves that slider disabled.
        assertFalse(((SeekBar) view(R.id.blue_seekBar)).isEnabled());
        assertFalse(((SeekBar) view(R.id.green_seekBar)).isEnabled());
    }

    @Test
    public void joystickShowsTheMoveAndSendsTheEnabledLines() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("joystick_power", false).commit();
        Anduino_connect.reward_point = true;
        select(JOYSTICK);
        View stick = view(R.id.joystick);
        long t = SystemClock.uptimeMillis();
        // Touching the top centre of the stick is a full push straight up: angle 90, strength 100,
        // X 0 and a positive Y.
        stick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0, 0));
        assertEquals("90", ((TextView) view(R.id.angle)).getText().toString());
        assertEquals("100", ((TextView) view(R.id.strength)).getText().toString());
        assertEquals("0", ((TextView) view(R.id.X_axis)).getText().toString());
        String y = ((TextView) view(R.id.Y_axis)).getText().toString();
        assertTrue(Integer.parseInt(y) > 0);
        // Only two lines go out: the angle as A90, then the Y value.
        assertEquals("A90\nY" + y + "\n", sent());
    }

    @Test
    public void graphPlotsDeviceNumbersAsTheGraphSettingsChose() throws Exception {
        // Opens the graph settings screen; the graph_type "1" set there makes the graph tab draw
        // bars.
        setting_subMenu settings = Robolectric.buildActivity(setting_subMenu.class,
                new Intent().setData(Uri.parse("setting_cat26"))).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("graph_type")).setValue("1");
        Anduino_connect.reward_point = true;
        select(GRAPH);
        BarGraphSeries<?> bars = (BarGraphSeries<?>) ((GraphView) view(R.id.graph)).getSeries().get(0);
        receive("3\n");
        Until.done(() -> !bars.isEmpty());
        receive("7.5\n");
        // The reading 3 plots at x 0 and 7.5 plots at x 1, so the bars span y 3 to 7.5.
        Until.done(() -> bars.getHighestValueX() == 1);
        assertEquals(7.5, bars.getHighestValueY(), 0);
        assertEquals(3, bars.getLowestValueY(), 0);
    }

    @Test
    public void graphJoinsSplitChunksAndKeepsItsPointLimit() throws Exception {
        pref("graph_setting2", "11");
        Anduino_connect.reward_point = true;
        select(GRAPH);
        BaseSeries<?> line = (BaseSeries<?>) ((GraphView) view(R.id.graph)).getSeries().get(0);
        // The chunk is fed directly, as the reading thread would feed it; "12." has no newline
        // yet, so nothing is plotted.
        graph_view.graphshow("12.");
        assertTrue(line.isEmpty());
        graph_view.graphshow("5\n");
        // The newline completes the reading, which is joined with the held chunk into 12.5.
        assertEquals(12.5, line.getHighestValueY(), 0);
        graph_view.graphshow("-1x\n");
        // "-1x" is not a number and plots as 0.
        assertEquals(0, line.getLowestValueY(), 0);
        // A chunk may end inside a reading or carry several.
        graph_view.graphshow("6\n7");
        graph_view.graphshow("\n8\n9\n");
        // There are six points now, at x 0 to 5, with y values 12.5, 0, 6, 7, 8 and 9.
        assertEquals(5, line.getHighestValueX(), 0);
        Iterator<?> points = line.getValues(0, 5);
        for (double y : new double[]{12.5, 0, 6, 7, 8, 9}) assertEquals(y, ((DataPoint) points.next()).getY(), 0);
        for (int i = 0; i < 20; i++) graph_view.graphshow(i + "\n");
        // After twenty more readings the series holds eleven points, x 1 to 11, which matches the
        // limit of 11.
        assertEquals(11, line.getHighestValueX(), 0);
        assertEquals(1, line.getLowestValueX(), 0);
        Anduino_connect.full_version = true;
        graph_view.graphshow("4\n");
        // With full_version on, one more reading goes in at x 12 and the point at x 1 is dropped.
        assertEquals(12, line.getHighestValueX(), 0);
        assertEquals(2, line.getLowestValueX(), 0);
    }

    @Test
    public void clockStartSendsTheTimeAtTheIntervalAndStopEndsIt() throws Exception {
        pref("rtc_setting1", "HH:mm:ss");
        pref("rtc_setting3", "500");
        Anduino_connect.reward_point = true;
        select(CLOCK);
        view(R.id.start_sending).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        // At 499 ms of looper time the 500 ms interval has not yet fired.
        assertEquals("", sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // At 500 ms one line goes out: T, then the time, then a newline.
        assertSentMatches("T\\d\\d:\\d\\d:\\d\\d\n");
        view(R.id.stop_sending).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Stop ends the schedule, so two more seconds send nothing.
        assertEquals("", sent());
    }

    @Test
    public void clockCustomFormatAndBadPatternFallBack() throws Exception {
        pref("rtc_setting1", "Custom");
        // Quoted text is literal in the pattern, so 'd'dd gives the letter d followed by the
        // two-digit day.
        pref("rtc_setting2", "'d'dd");
        Anduino_connect.reward_point = true;
        select(CLOCK);
        view(R.id.start_sending).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSentMatches("Td\\d\\d\n");
        view(R.id.stop_sending).performClick();

        pref("rtc_setting2", "HH:qq");
        select(CLOCK);
        // q is not a pattern letter, so selecting the tab shows the format toast.
        assertTrue(lastToast().startsWith("RTC format issue"));
        view(R.id.start_sending).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Start then falls back to a fixed format with seconds, AM or PM, and a date.
        assertSentMatches("T\\d\\d:\\d\\d:\\d\\d [AP]M \\d\\d-\\d\\d-\\d{4}\n");
        view(R.id.stop_sending).performClick();
    }

    @Test
    public void savedDataShowsReceivedTextAndSaveAddsANumberedRow() throws Exception {
        Anduino_connect.reward_point = true;
        select(SAVED);
        TextView shown = view(R.id.text_display1);
        receive("21.5\n");
        Until.done(() -> shown.getText().toString().equals("21.5\n"));
        view(R.id.save_button_tab_sv).performClick();
        TableLayout rows = view(R.id.saved_data);
        // Save adds one numbered row that holds the shown text.
        assertEquals(1, rows.getChildCount());
        assertTrue(((TextView) ((TableRow) rows.getChildAt(0)).getChildAt(0)).getText().toString().matches("\\d+\\. 21.5\n"));
        receive("22");
        // The later "22" replaces the shown text instead of being added to it.
        Until.done(() -> shown.getText().toString().equals("22"));
    }

    @Test
    public void withoutRewardOrPurchaseTabsAskForAnAdAndSendNothing() throws Exception {
        new storage_request_handle().storage_write_request(3, "redmin", "0");
        new storage_request_handle().storage_write_request(3, "redmax", "255");
        select(SLIDER);
        // Without reward_point or full_version, a locked tab toasts the ad request and leaves its
        // controls disabled.
        assertEquals(main.getString(R.string.view_ad_required), lastToast());
        assertFalse(((SeekBar) view(R.id.red_seekBar)).isEnabled());
        select(CLOCK);
        view(R.id.start_sending).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        select(GRAPH);
        BaseSeries<?> line = (BaseSeries<?>) ((GraphView) view(R.id.graph)).getSeries().get(0);
        graph_view.graphshow("5\n");
        // The graph ignores readings while it is locked.
        assertTrue(line.isEmpty());
        select(SAVED);
        receive("9\n");
        TextView shown = view(R.id.text_display1);
        Until.done(() -> shown.getText().length() > 0);
        view(R.id.save_button_tab_sv).performClick();
        // The received text is still shown, but Save adds no row.
        assertEquals(0, ((TableLayout) view(R.id.saved_data)).getChildCount());
        // This drain covers every step since setup, including the three seconds with the clock
        // started.
        assertEquals("", sent());
    }
}
