/*
 * Plays a USB serial board through Robolectric's USB shadows and checks how the main screen, in
 * connectivity mode "2", finds, names, opens and logs it. Each test registers CDC-ACM devices with
 * the shadow UsbManager and launches the app. It then reads what the Board shadow recorded, namely
 * the line settings sent on the control pipe and the bytes written out, or feeds bytes in for the
 * terminal tab. Board keeps its recordings in static fields, so setUp clears them, and tearDown
 * waits for background work and resets the app's static mode and tab.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import peltetia.ashish.anduino_connect.connection.serial.Serial_communication_display;
import peltetia.ashish.anduino_connect.constants.constant;
import stubs.Phone;

/** J4: USB serial with connectivity "2", the board played through Robolectric's USB shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSerialLinkTest.Board.class)
public class UsbSerialLinkTest {

    /** Robolectric's connection shadow, also keeping what the board is told on its control pipe. */
    @Implements(UsbDeviceConnection.class)
    public static class Board extends ShadowUsbDeviceConnection {
        /**
         * The connection on which the driver last claimed an interface; tests read from it and
         * write to it.
         */
        static Board last;
        static final List<byte[]> lineCodings = new ArrayList<>();

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            last = this;
            return super.claimInterface(intf, force);
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int length, int timeout) {
            // Type 0x21 with request 0x20 is the CDC SET_LINE_CODING request; the buffer is copied
            // so later changes to the caller's array don't alter the record.
            if (type == 0x21 && request == 0x20) lineCodings.add(buf.clone());
            // Every control transfer reports all its bytes as done without reaching the base
            // shadow.
            return length;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both fields are static, so each test starts without the last test's connection or
        // settings.
        Board.last = null;
        Board.lineCodings.clear();
    }

    @After
    public void tearDown() {
        Until.settle();
        constant.TAB_VAL = 0;
        Anduino_connect.serial_mode = false;
    }

    /** A CDC-ACM board: a communication interface and a data interface with bulk IN and OUT. */
    private UsbDevice board(String path, int vendor, int product, int inPacket) {
        return board(path, vendor, product, inPacket, true);
    }

    /** granted false: no permission, so the serial number is refused as on Android 10 and later. */
    private UsbDevice board(String path, int vendor, int product, int inPacket, boolean granted) {
        // Class COMM with subclass 2 and protocol 1 marks the ACM communication interface; its
        // only endpoint, 0x83, is an interrupt IN.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)});
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, inPacket, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        UsbDevice device = new UsbDevice.Builder(path, vendor, product, 2, 0, 0, "Maker Co", "Board One", "1.00",
                new UsbConfiguration[]{config}, "SN7", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Reading the serial number without permission throws, as the system does,
                        // yet the info screen test still expects the device to be listed.
                        if (!granted) throw new SecurityException("no permission for " + path);
                        return "SN7";
                    }
                });
        // true: granted, as the manifest's attach filter has the system do
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    private Anduino_connect launch(String... prefs) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Connectivity mode "2" selects USB serial; the varargs are key and value pairs written in
        // the same commit before launch.
        e.putString("connectivity_mode", "2");
        for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        e.commit();
        return Phone.launch();
    }

    private static String pref(String key) {
        // "NO" is returned when the key is unset.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "NO");
    }

    private String infoScreen(Anduino_connect main) {
        ((NavigationView) main.findViewById(R.id.nav_option)).getMenu().performIdentifierAction(R.id.action_connect, 0);
        // The drawer's Connect entry starts the screen with action serial_communication_display,
        // which is built here so its text can be read.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("serial_communication_display", next.getAction());
        android.app.Activity info = Robolectric.buildActivity(
                Serial_communication_display.class, next).setup().get();
        return ((TextView) info.findViewById(R.id.display_serial_information)).getText().toString();
    }

    @Test
    public void attachedBoardIsNamedLoggedAndOpenedWithTheStoredLineSettings() throws Exception {
        board("/dev/bus/usb/001/002", 0x2341, 0x0043, 8);
        Anduino_connect main = launch("baud_rate", "115200", "parity", "1", "data_bit", "2", "stop_bit", "1",
                "serial_devices", "NO");

        // Vendor 0x2341 with product 0x0043 gives the Uno_R3_CDC_ACM title.
        assertEquals(main.getString(R.string.Uno_R3_CDC_ACM), Anduino_connect.item.getTitle().toString());
        // 115200 little endian, 2 stop bits, even parity (preference "1"), 7 data bits
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 2, 2, 7},
                Board.lineCodings.get(Board.lineCodings.size() - 1));
        // The product id is logged as hex without leading zeros, followed by a colon, and the
        // stored "NO" is replaced rather than kept, so 0x0043 gives "43:".
        Until.done(() -> pref("serial_devices").equals("43:"));

        // The detach broadcast carries a device rebuilt at the same path, and that is enough for
        // the app to drop the link.
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, board("/dev/bus/usb/001/002", 0x2341, 0x0043, 8));
        app.sendBroadcast(detached);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.no_device), Anduino_connect.item.getTitle().toString());
        // the port is closed: a key press no longer reaches the board, nor is it echoed as sent
        TextView terminal = main.findViewById(R.id.text_display);
        int shown = terminal.length();
        main.findViewById(R.id.b5).performClick();
        // Nothing reaches the board's OUT pipe, and the terminal text length is unchanged.
        assertEquals(0, Board.last.getOutgoingDataStream().available());
        assertEquals(shown, terminal.length());
    }

    @Test
    public void bytesFromTheBoardReachTheTerminalTab() {
        board("/dev/bus/usb/001/003", 0x2A03, 0x0043, 8);
        Anduino_connect main = launch();
        // Launching with an attached board leaves TAB_VAL at 1.
        assertEquals(1, constant.TAB_VAL);

        // The app reads bytes written as incoming data from the bulk IN endpoint.
        Board.last.writeIncomingData("Temp 21\n".getBytes());
        TextView terminal = main.findViewById(R.id.text_display);
        Until.done(() -> terminal.getText().toString().contains("Temp 21"));
    }

    @Test
    public void aKeyPressGoesOutToTheBoard() throws Exception {
        board("/dev/bus/usb/001/004", 0x2A03, 0x0043, 8);
        Anduino_connect main = launch();

        main.findViewById(R.id.b5).performClick();
        InputStream out = Board.last.getOutgoingDataStream();
        byte[] got = new byte[out.available()];
        out.read(got);
        // With no escape settings stored, key 5 sends just "5".
        assertEquals("5", new String(got));
    }

    @Test
    public void infoScreenListsTheAttachedBoard() {
        board("/dev/bus/usb/002/005", 0x0403, 0x6001, 8);
        // a second board the app has no permission for is listed too, without its serial number
        board("/dev/bus/usb/002/006", 0x2341, 0x0043, 8, false);
        Anduino_connect main = launch();

        String text = infoScreen(main);
        // 0x0403 with 0x6001 is named ftdi_ft232r; ids are shown in hex without leading zeros, as
        // "403" and "6001".
        assertTrue(text, text.contains(main.getString(R.string.ftdi_ft232r)));
        assertTrue(text, text.contains("Maker Co") && text.contains("Board One") && text.contains("SN7"));
        assertTrue(text, text.contains("6001") && text.contains("403") && text.contains("/dev/bus/usb/002/005"));
        // The board without permission still shows its name and path.
        assertTrue(text, text.contains(main.getString(R.string.Uno_R3_CDC_ACM)) && text.contains("/dev/bus/usb/002/006"));
    }

    @Test
    public void namesComeFromTheVendorAndProductTable() {
        // Eight boards and eight expected names; the loop checks that each name appears after the
        // device_name label, not which board it belongs to.
        board("/dev/bus/usb/003/001", 0x2341, 0x8036, 8);
        board("/dev/bus/usb/003/002", 0x1249, 0x7777, 8);
        board("/dev/bus/usb/003/003", 0x2A03, 0x003d, 8);
        board("/dev/bus/usb/003/004", 0x2A03, 0x7777, 8);
        board("/dev/bus/usb/003/005", 0x03EB, 0x2FEF, 8);
        board("/dev/bus/usb/003/006", 0x0BDA, 0x8187, 8);
        board("/dev/bus/usb/003/007", 0x1A86, 0x7523, 8);
        board("/dev/bus/usb/003/008", 0x1234, 0x0001, 8);
        Anduino_connect main = launch();

        String text = infoScreen(main);
        for (int name : new int[]{R.string.Leonardo_CDC_ACM, R.string.arduino_SA, R.string.Arduino_Due,
                R.string.arduino, R.string.atmega16u_DFU_bootloader, R.string.RTL8187, R.string.qinheng_CH340,
                R.string.unknown}) {
            assertTrue(main.getString(name), text.contains(main.getString(R.string.device_name) + main.getString(name)));
        }
    }

    @Test
    public void onlyProductIdsNotInTheStoredListAreLogged() {
        board("/dev/bus/usb/004/001", 0x2341, 0x0043, 8);
        board("/dev/bus/usb/004/002", 0x2341, 0x8036, 8);
        // The stored list already holds 43, so of the two attached boards only 0x8036 is added.
        launch("serial_devices", "3b:43:");

        Until.done(() -> pref("serial_devices").contains("8036:"));
        // Settling after the first match makes sure no later task appends again, such as a second
        // "43:".
        Until.settle();
        assertEquals("3b:43:8036:", pref("serial_devices"));
    }

    @Test
    public void unknownLineSettingValuesMakeNoCall() {
        board("/dev/bus/usb/005/001", 0x2341, 0x0043, 8);
        // Parity 7, data bit 9 and stop bit 5 are values the app doesn't map, so only the baud
        // rate is set on top of open().
        launch("baud_rate", "300", "parity", "7", "data_bit", "9", "stop_bit", "5");

        // open() and the baud rate only; the default line keeps 8 data bits, no parity, 1 stop bit
        assertEquals(2, Board.lineCodings.size());
        // 300 is 0x012C, sent little endian as 2C 01 00 00 and followed by the default line's
        // three bytes.
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 0, 0, 0, 8}, Board.lineCodings.get(1));
    }
}
