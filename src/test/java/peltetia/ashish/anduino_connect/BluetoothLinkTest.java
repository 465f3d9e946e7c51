/*
 * Drives the app's Bluetooth connect screen and link under Robolectric. A shadow adapter supplies
 * a bonded board, and the shadow socket's input feeder and output sink stand in for the remote
 * device. Six of the eight tests begin with connect(), which launches the app, taps the first
 * paired row and waits until the drawer item's title reports the link. Assertions then read the
 * app's state through that title, view text, toasts and the static socket fetched by reflection.
 * The link lives in static fields of bt_connection and send_interface, so tearDown waits, stops
 * reader threads named "bluetooth", closes the socket and clears those statics, in that order,
 * before the next test.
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
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connect_display;
import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connection;
import peltetia.ashish.anduino_connect.connection.bluetooth.destroy_callback;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import stubs.Phone;

/** The Bluetooth screen and link (jobs J2, J3), with the paired device played by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    /**
     * Address of the bonded board: connect() expects it to be linked and stored, and the drop test
     * sends the disconnect broadcast for it.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Set when the test instance is built, before the test body runs; each test configures devices
     * and the bonded set on its shadow.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by connect() or by the test itself; open() and every view lookup go through it.
     */
    Anduino_connect main;

    /** A phone that does not let the app switch Bluetooth on: enable() is refused. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        /**
         * Only enable() is replaced, so disable() and isEnabled() keep the default shadow
         * behaviour and still track the adapter's state.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    /** Starts the app, opens Connect from the drawer, picks the paired HC-05 and taps Connect. */
    bt_connect_display connect() {
        // The device is named and bonded before the app is launched and the Connect screen opened,
        // so the paired list can contain it.
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("HC-05");
        // A set holding only this device, so row 1 of the paired table (row 0 is its header) is
        // HC-05.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        main = Phone.launch();
        // Nothing stored yet: the start attempt finds no device.
        Until.done(() -> title().equals(main.getString(R.string.no_device)));
        // Tapping child 1 selects the single bonded board before Connect is tapped.
        bt_connect_display screen = open();
        ((TableLayout) screen.findViewById(R.id.paired_list)).getChildAt(1).performClick();
        screen.findViewById(R.id.connect).performClick();
        // Waiting for this title lets callers read the static socket as soon as connect() returns.
        Until.done(() -> title().equals("Connected to HC-05"));
        return screen;
    }

    /**
     * Taps the drawer's Connect item, takes the intent the main activity started and builds the
     * screen from it; each call makes a new screen, which is how tests check what a reopened
     * screen shows.
     */
    bt_connect_display open() {
        ((NavigationView) main.findViewById(R.id.nav_option)).getMenu()
                .performIdentifierAction(R.id.action_connect, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(bt_connect_display.class, next).setup().get();
    }

    /**
     * String.valueOf turns a null title into the text "null", so the waits compare strings without
     * throwing.
     */
    static String title() {
        return String.valueOf(Anduino_connect.item.getTitle());
    }

    /**
     * Reads bt_connection's static btSocket by reflection; it is null when no link was made or
     * after tearDown cleared it.
     */
    static BluetoothSocket socket() throws Exception {
        return ReflectionHelpers.getStaticField(bt_connection.class, "btSocket");
    }

    /** A real socket's close ends the reader's read(); the played one does not, so end it here. */
    static void endReaders() throws InterruptedException {
        // Threads are matched by name only; each gets up to 5000 ms to end after its interrupt,
        // and the loop moves on even if it has not ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("bluetooth")) {
                t.interrupt();
                t.join(5000);
            }
        }
    }

    /**
     * Readers are stopped before the socket is closed, and the statics are reset last, so the next
     * test starts with no socket, an empty stored name and address, a false status and storage
     * permission off.
     */
    @After
    public void tearDown() throws Exception {
        Until.settle();
        endReaders();
        // The null check covers tests that never made a link.
        if (socket() != null) socket().close();
        ReflectionHelpers.setStaticField(bt_connection.class, "btSocket", null);
        ReflectionHelpers.setStaticField(bt_connection.class, "bt_address", "");
        ReflectionHelpers.setStaticField(bt_connection.class, "bt_name", "");
        ReflectionHelpers.setStaticField(bt_connection.class, "connection_status", false);
        ReflectionHelpers.setStaticField(send_interface.class, "connectedThread", null);
        Anduino_connect.storage_permission = false;
    }

    /**
     * Write-storage permission is granted before launch; the second half reopens the screen and
     * expects the stored HC-05 name and address in its fields.
     */
    @Test
    public void drawerConnectListsDevicesLinksAndStoresTheChoice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bt_connect_display screen = connect();
        assertEquals(main.getString(R.string.disconnect).toUpperCase(),
                ((Button) screen.findViewById(R.id.connect)).getText().toString());
        assertTrue(socket().isConnected());

        // A board found by discovery arrives as an ACTION_FOUND broadcast; row 1 of the unpaired
        // table should show its name and address on two lines.
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("Uno BT");
        screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Receivers run on the main looper, so it is idled before the table is read.
        ShadowLooper.idleMainLooper();
        TableLayout unpaired = screen.findViewById(R.id.unpaired_list);
        TextView row = (TextView) ((TableRow) unpaired.getChildAt(1)).getChildAt(0);
        assertEquals("Uno BT\n00:11:22:33:44:66", row.getText().toString());

        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(other).setName("Nano BT");
        // The bonded set now holds only Nano BT, so row 1 of the reopened screen's paired list is
        // that board, while the text fields still carry the stored HC-05.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(other)));
        // The device is stored: the screen opened again shows it.
        bt_connect_display again = open();
        assertEquals("HC-05", ((EditText) again.findViewById(R.id.bt_name)).getText().toString());
        assertEquals(ADDRESS, ((EditText) again.findViewById(R.id.bt_address)).getText().toString());

        // Disconnect, tap another board, Connect: the tapped board is linked, not the stored one.
        again.findViewById(R.id.connect).performClick();
        ((TableLayout) again.findViewById(R.id.paired_list)).getChildAt(1).performClick();
        // On the reopened screen the first click disconnects, the row click picks Nano BT and this
        // click connects; bt_address then holds the tapped address, not ADDRESS.
        again.findViewById(R.id.connect).performClick();
        Until.done(() -> title().equals("Connected to Nano BT"));
        assertEquals("00:11:22:33:44:77", ReflectionHelpers.getStaticField(bt_connection.class, "bt_address"));
    }

    /**
     * Bytes written to the input feeder reach the app's reader as if the board had sent them.
     */
    @Test
    public void lineFromDeviceShowsInTerminal() throws Exception {
        connect();
        shadowOf(socket()).getInputStreamFeeder().write("T=21C\n".getBytes());
        TextView terminal = main.findViewById(R.id.text_display);
        Until.done(() -> terminal.getText().toString().contains("T=21C\n"));
        // Two lines read before the first is shown still show in order.
        for (String line : new String[] {"A1=17\n", "B2=93\n"}) {
            // The next line is written only after available() reaches zero, that is, after the
            // reader has taken the previous bytes, so the two lines are read separately.
            shadowOf(socket()).getInputStreamFeeder().write(line.getBytes());
            while (socket().getInputStream().available() > 0) Thread.sleep(10);
        }
        Until.done(() -> terminal.getText().toString().contains("T=21C\nA1=17\nB2=93\n"));
    }

    /**
     * Key b3 should write exactly the character "3"; the whole sink is read, so any extra byte
     * fails the equality.
     */
    @Test
    public void terminalKeyReachesDevice() throws Exception {
        connect();
        main.findViewById(R.id.b3).performClick();
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        byte[] sent = new byte[sink.available()];
        sink.read(sent);
        assertEquals("3", new String(sent));
    }

    @Test
    public void disconnectClosesLink() throws Exception {
        Button button = connect().findViewById(R.id.connect);
        // The key press on the live link comes before Disconnect, so the old socket has carried
        // traffic when it is closed.
        main.findViewById(R.id.b3).performClick();
        button.performClick();
        assertFalse(socket().isConnected());
        assertEquals(main.getString(R.string.disconnected), title());
        // The current screen's button shows upper-case text, while the freshly opened screen's
        // button is compared with the string as stored.
        assertEquals(main.getString(R.string.connect).toUpperCase(), button.getText().toString());
        // The connect screen opened again offers Connect.
        assertEquals(main.getString(R.string.connect), ((Button) open().findViewById(R.id.connect)).getText().toString());

        // A key on the closed link is not echoed as sent.
        endReaders();
        // After the readers end, pressing b3 must leave the terminal's length unchanged.
        TextView terminal = main.findViewById(R.id.text_display);
        int shown = terminal.length();
        main.findViewById(R.id.b3).performClick();
        assertEquals(shown, terminal.length());

        // A new link after the old reader ended: keys go to the new socket.
        button.performClick();
        // The same button reconnects to the stored HC-05; socket() now returns the new socket,
        // whose sink must hold exactly the one byte from b3.
        Until.done(() -> title().equals("Connected to HC-05"));
        main.findViewById(R.id.b3).performClick();
        assertEquals(1, shadowOf(socket()).getOutputStreamSink().available());
    }

    /**
     * The service is built from the intent connect() caused the app to start and is run through
     * onCreate and onStartCommand; then onTaskRemoved must close the link and switch the adapter
     * off.
     */
    @Test
    public void removingTheTaskClosesLinkAndTurnsBluetoothOff() throws Exception {
        connect();
        // The earliest service start the app recorded is expected to be destroy_callback.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(destroy_callback.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(destroy_callback.class, started).create().startCommand(0, 1).get()
                .onTaskRemoved(null);
        assertFalse(socket().isConnected());
        assertFalse(adapter.isEnabled());
    }

    /**
     * With Bluetooth reported as unsupported, the Connect screen still opens and shows the
     * no-Bluetooth toast, and a Connect tap adds no paired rows.
     */
    @Test
    public void phoneWithoutBluetoothShowsTheConnectScreen() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        main = Phone.launch();
        bt_connect_display screen = open();
        assertEquals(main.getString(R.string.toast_no_bt), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.connect).performClick();
        // The paired list holds its header only.
        assertEquals(1, ((TableLayout) screen.findViewById(R.id.paired_list)).getChildCount());
    }

    /**
     * The adapter is disabled before launch so the app's start attempt tries to enable it;
     * RefusingAdapter returns false and the adapter stays off.
     */
    @Test
    @Config(shadows = RefusingAdapter.class)
    public void refusedAutoEnableEndsTheStartAttempt() {
        adapter.disable();
        main = Phone.launch();
        // The start attempt's task ends: nothing is left running.
        Until.settle();
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void droppedLinkBadAddressAndRetryRules() throws Exception {
        connect();
        // Another paired device, a headset, disconnects: the link stays up.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:88")));
        // A disconnect broadcast for an address other than the linked one must leave the socket
        // and the title unchanged.
        ShadowLooper.idleMainLooper();
        assertTrue(socket().isConnected());
        assertEquals("Connected to HC-05", title());
        // The device drops the link.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(ADDRESS)));
        // The disconnect broadcast for ADDRESS must close the socket, toast and set the
        // disconnected title.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.device_disconnected), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.disconnected), title());
        assertFalse(socket().isConnected());

        // A bad address: one attempt when retry is off, one plus five retries when it is on.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        bt_connect_display screen = open();
        ((EditText) screen.findViewById(R.id.bt_address)).setText("00:11:22");
        // The address field holds a truncated address, and each attempt with it is expected to end
        // in the bad-address toast.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("bluetooth_auto_retry", false).commit();
        // The first pass runs with retry off and expects 1 toast; the second runs with retry on
        // and expects 1 + 5 = 6.
        for (int attempts : new int[] {1, 6}) {
            int toasts = ShadowToast.shownToastCount();
            screen.findViewById(R.id.connect).performClick();
            // This no-op task queues behind the connect task on the single worker, so once it is
            // done every earlier attempt has run.
            Future<?> after = worker.submit(() -> { });
            Until.done(() -> ShadowToast.shownToastCount() >= toasts + 3 || after.isDone());
            Until.done(after::isDone);
            // Idling the main looper before counting brings in any toast still posted to it.
            ShadowLooper.idleMainLooper();
            assertEquals(toasts + attempts, ShadowToast.shownToastCount());
            assertEquals(main.getString(R.string.toast_error_address), ShadowToast.getTextOfLatestToast());
            assertEquals(main.getString(R.string.no_device), title());
            // Set at the end of the first pass, so only the second pass runs with retry on.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("bluetooth_auto_retry", true).commit();
        }
        worker.shutdown();
    }
}
