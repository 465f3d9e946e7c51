/*
 * Finds attached USB devices, opens each one as a serial port set up from stored line settings,
 * and passes incoming text to the screen for the current tab. Serial_comm walks the device list
 * and calls show_device_name and then startSerialConnection for each device. The static serial
 * field keeps the last result; the static write() uses it, and the detach receiver closes and
 * clears it. Received bytes reach mCallback, are decoded as UTF-8 and handed to ConnectedThread,
 * which posts them to the UI thread and picks a handler by constant.TAB_VAL. write() reports false
 * until a scan has opened a device.
 */
package peltetia.ashish.anduino_connect.connection.serial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.connection.serial.serial_helper.usbserial.UsbSerialDevice;
import peltetia.ashish.anduino_connect.connection.serial.serial_helper.usbserial.UsbSerialInterface;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.tab_view.Notification;
import peltetia.ashish.anduino_connect.tab_view.graph_view;
import peltetia.ashish.anduino_connect.tab_view.gsm;
import peltetia.ashish.anduino_connect.tab_view.save_view_data;
import peltetia.ashish.anduino_connect.tab_view.send_value;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

public class Serial_communication extends Activity {

    /**
     * Static so that write() can reach it without an instance. Each startSerialConnection call
     * overwrites it, and the detach receiver sets it to null.
     */
    static UsbSerialDevice serial;
    /**
     * Overwritten for every device opened, so only the last connection is kept here.
     */
    UsbDeviceConnection connection;
    private toast_view toastView;
    private shared_preference_service sharedPreferenceService;
    /**
     * Each chunk the device delivers is decoded on its own. The call is to ConnectedThread's
     * run(String) overload, not to Thread.start(), so no thread is started; the work is posted to
     * the UI thread instead.
     */
    UsbSerialInterface.UsbReadCallback mCallback = bytes -> {
        String dataUTF8 = new String(bytes, StandardCharsets.UTF_8);
        ConnectedThread connectedThread = new ConnectedThread();
        connectedThread.run(dataUTF8);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The menu item is reset to "no device" first, so it stays that way when the manager is null
     * or no device is attached. Every attached device is then named and opened in map order.
     * serial is a single field, so it ends up holding whatever the last device yields, which may
     * be null. A device left open by an earlier scan is closed first.
     */
    public void Serial_comm(UsbManager m) {
        Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.no_device));
        Anduino_connect.item.setIcon(R.drawable.ic_usb_port);
        if (serial != null) serial.close();
        if (m != null) {
            HashMap<String, UsbDevice> deviceList = m.getDeviceList();
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                // The name is shown before the open is tried, so the title and toast appear even
                // when the device yields no serial port.
                show_device_name(device);
                startSerialConnection(m, device);
            }
        }
    }

    /**
     * Looking up the name through Serial_device also runs its device-logging step. A failing toast
     * is swallowed, so the title set just before it stays.
     */
    private void show_device_name(UsbDevice device)
    {
        Serial_device serial_device=new Serial_device();
        String device_name=serial_device.getDeviceName(device);
        Anduino_connect.item.setTitle(device_name);
        try {
            toastView=new toast_view();
            toastView.toastView(Anduino_connect.getContextOfApplication(),"Connected to "+device_name);
        } catch (Exception e) { }
    }

    /**
     * Line settings are applied before read() starts the callback. The detach receiver is
     * registered only when a serial device was created; otherwise the connection is closed.
     */
    void startSerialConnection(UsbManager usbManager,UsbDevice device) {
        sharedPreferenceService=new shared_preference_service();
        // openDevice gives null when the device cannot be opened, and the next line receives that
        // null.
        connection = usbManager.openDevice(device);
        serial = UsbSerialDevice.createUsbSerialDevice(device, connection);
        if(serial!=null) {
            serial.open();
            // The stored text is parsed as a number; with nothing stored, "9600" gives 9600. A
            // non-numeric value throws NumberFormatException here, after open() has run. The value
            // is cast to int.
            long baudRate=Long.parseLong(sharedPreferenceService.readString(Anduino_connect.getContextOfApplication(),"baud_rate","9600"));
            serial.setBaudRate((int) baudRate);
            // preference index -> line setting value passed to the serial device
            switch (sharedPreferenceService.readString(Anduino_connect.getContextOfApplication(),"parity","0")) {
                // Indices "1" and "2" are swapped on the way through ("1" gives 2, "2" gives 1),
                // while "0", "3" and "4" pass through unchanged. Any other stored value leaves
                // parity as the device had it.
                case "0":
                    serial.setParity(0);
                    break;
                case "1":
                    serial.setParity(2);
                    break;
                case "2":
                    serial.setParity(1);
                    break;
                case "3":
                    serial.setParity(3);
                    break;
                case "4":
                    serial.setParity(4);
                    break;
            }
            switch (sharedPreferenceService.readString(Anduino_connect.getContextOfApplication(),"data_bit","3")) {
                // The data bits equal the index plus five: the default "3" gives 8, and "0" gives
                // 5.
                case "0":
                    serial.setDataBits(5);
                    break;
                case "1":
                    serial.setDataBits(6);
                    break;
                case "2":
                    serial.setDataBits(7);
                    break;
                case "3":
                    serial.setDataBits(8);
                    break;
            }
            switch (sharedPreferenceService.readString(Anduino_connect.getContextOfApplication(),"stop_bit","0")) {
                // Index n gives n + 1, so "0" gives 1 and "2" gives 3.
                case "0":
                    serial.setStopBits(1);
                    break;
                case "1":
                    serial.setStopBits(2);
                    break;
                case "2":
                    serial.setStopBits(3);
                    break;
            }
            switch (sharedPreferenceService.readString(Anduino_connect.getContextOfApplication(),"flow_control","0")) {
                // Uses the same swap as parity: "1" gives 2, "2" gives 1, and "0" and "3" pass
                // through.
                case "0":
                    serial.setFlowControl(0);
                    break;
                case "1":
                    serial.setFlowControl(2);
                    break;
                case "2":
                    serial.setFlowControl(1);
                    break;
                case "3":
                    serial.setFlowControl(3);
                    break;
            }
            serial.read(mCallback);
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // One registration is made per successful open. The receiver unregisters itself on the
            // first detach.
            Anduino_connect.getContextOfApplication().registerReceiver(mUsbDetachReceiver, filter);
        } else if (connection != null) {
            connection.close();
        }
    }

    /**
     * Returns false when no device is open. true means the bytes were handed to
     * serial, not that the transfer succeeded. The bytes use the platform default charset, while
     * incoming data is decoded as UTF-8.
     */
    public static boolean write(String send_value) {
        boolean send_status=false;
        byte[] b = send_value.getBytes();
        if (serial != null) {
            serial.write(b);
            send_status = true;
        }
        return send_status;
    }

    /**
     * Reacts to the detach of any USB device. serial is cleared after close(), so write() reports
     * false.
     */
    BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device != null) {
                    // Any exception in these steps is swallowed, and the steps after it are then
                    // skipped.
                    try {
                        // The next open registers it again, so registrations do not pile up.
                        Anduino_connect.getContextOfApplication().unregisterReceiver(this);
                        Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.no_device));
                        toastView=new toast_view();
                        toastView.toastView(context,"Device disconnected");
                        serial.close();
                        serial = null;
                    } catch (Exception expection) { }
                }
            }
        }
    };

    /**
     * Only the run(String) overload is used. It runs on the caller's thread, and all the work
     * happens inside the runOnUiThread task.
     */
    public class ConnectedThread extends Thread {
        void run(String msg) {
            synchronized (this) {
                runOnUiThread(() -> {
                    try {
                        // Only tab values 1, 5, 9, 11 and 20 have a handler; text arriving on any
                        // other tab is dropped. An exception thrown by a handler is swallowed, so
                        // one bad chunk does not stop later ones.
                        switch (constant.TAB_VAL) {
                            case 1:
                                send_value.receive_show(msg);
                                break;
                            case 5:
                                graph_view.graphshow(msg);
                                break;
                            case 9:
                                Notification.notification_show(msg);
                                break;
                            case 11:
                                gsm.receive(msg);
                                break;
                            case 20:
                                save_view_data.recieveshow(msg);
                                break;
                        }
                    } catch (Exception e) { }
                });
            }
        }
    }

}
