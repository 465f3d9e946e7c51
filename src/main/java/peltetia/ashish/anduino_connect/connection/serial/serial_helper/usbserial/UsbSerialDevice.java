/*
 * Drives a CDC-ACM style USB serial link through Android's USB host API. createUsbSerialDevice
 * picks the interfaces and bulk endpoints. open() claims them and sends the control-line and
 * line-coding requests. read() starts a thread that hands incoming chunks to a callback, and
 * write() sends synchronously. The seven-byte lineCoding array is shared state: setters edit it
 * and resend it only once opened is true, so values set before open() go out with open(). close()
 * stops the reader, cancels its pending request and closes the connection.
 */
package peltetia.ashish.anduino_connect.connection.serial.serial_helper.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * USB CDC-ACM serial port. The first interface with a bulk IN and a bulk OUT endpoint carries the
 * data; a communication-class interface, if present, takes the line requests.
 */
public class UsbSerialDevice {

    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    /**
     * Milliseconds, used for both control and bulk transfers.
     */
    private static final int TIMEOUT = 1000;

    private final UsbDeviceConnection connection;
    /**
     * Null when the device has no communication-class interface; control() then sends index 0.
     */
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    // dwDTERate (little endian), bCharFormat, bParityType, bDataBits: 9600 8N1
    private final byte[] lineCoding = {(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08};
    /**
     * Gates sendLineCoding, so setters called before open() only change the array.
     */
    private boolean opened;
    /**
     * Volatile because close() clears it on the caller's thread while the reader thread polls it.
     */
    private volatile boolean reading;
    private UsbRequest request;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface controlInterface, UsbInterface dataInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * Returns null when there is no connection or no interface with bulk IN and OUT endpoints.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) return null;
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // The control == null test keeps the first communication-class interface found.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && control == null) {
                control = usbInterface;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null, out = null;
            // If an interface has several bulk endpoints in one direction, the last one wins;
            // interrupt endpoints are skipped by the type check.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, control, usbInterface, in, out);
            }
        }
        return null;
    }

    /**
     * Claims the interfaces, raises DTR and RTS and sends the line coding.
     */
    public boolean open() {
        // Passing true asks Android to detach any kernel driver holding the interface.
        if (controlInterface != null && !connection.claimInterface(controlInterface, true)) return false;
        if (!connection.claimInterface(dataInterface, true)) return false;
        // Set before the requests so later setters resend; control() itself does not check it.
        opened = true;
        // Value 0x03 raises DTR and RTS; the request has no data stage.
        control(SET_CONTROL_LINE_STATE, 0x03, null);
        control(SET_LINE_CODING, 0, lineCoding);
        return true;
    }

    public void setBaudRate(int baudRate) {
        // Little-endian: 115200 (0x0001C200) becomes 0x00, 0xC2, 0x01, 0x00.
        lineCoding[0] = (byte) baudRate;
        lineCoding[1] = (byte) (baudRate >> 8);
        lineCoding[2] = (byte) (baudRate >> 16);
        lineCoding[3] = (byte) (baudRate >> 24);
        sendLineCoding();
    }

    // 1 stop bit, 2 stop bits, 3 = 1.5 stop bits
    public void setStopBits(int stopBits) {
        // Maps 1 to 0, 2 to 2 and 3 to 1, as CDC encodes them; any other input falls back to 0,
        // one stop bit.
        lineCoding[4] = (byte) (stopBits == 2 ? 2 : stopBits == 3 ? 1 : 0);
        sendLineCoding();
    }

    // 0 none, 1 odd, 2 even, 3 mark, 4 space: the same numbers CDC uses
    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    /**
     * CDC-ACM has no flow-control request; DTR and RTS stay raised from open().
     */
    public void setFlowControl(int flowControl) {
    }

    /**
     * Starts a thread that waits for bulk IN data and hands every chunk to callback.
     */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        request = new UsbRequest();
        // On failure no thread starts and reading keeps its old value.
        if (!request.initialize(connection, inEndpoint)) return;
        reading = true;
        Thread reader = new Thread(() -> {
            // One packet per transfer, so each callback gets at most getMaxPacketSize() bytes.
            ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
            while (reading) {
                buffer.clear();
                // requestWait blocks until any request on the connection completes; a failed
                // queue, or a null or different request coming back, ends the loop.
                if (!request.queue(buffer, buffer.capacity()) || connection.requestWait() != request) break;
                // Rechecks reading so nothing is delivered after close(), and skips empty
                // completions; position() is taken as the received byte count.
                if (reading && buffer.position() > 0) {
                    // A fresh array of exactly that length, so the callback may keep it while the
                    // buffer is reused.
                    callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
            request.close();
        }, "usb_serial");
        reader.setDaemon(true);
        reader.start();
    }

    public int write(byte[] data) {
        // Blocks up to TIMEOUT and returns the bytes sent or a negative value on failure.
        return connection.bulkTransfer(outEndpoint, data, data.length, TIMEOUT);
    }

    public void close() {
        reading = false;
        // Cancelling the queued request wakes the blocked requestWait so the reader can leave its
        // loop.
        if (request != null) request.cancel();
        if (controlInterface != null) connection.releaseInterface(controlInterface);
        connection.releaseInterface(dataInterface);
        connection.close();
        opened = false;
    }

    private void sendLineCoding() {
        if (opened) control(SET_LINE_CODING, 0, lineCoding);
    }

    private void control(int request, int value, byte[] data) {
        int index = controlInterface != null ? controlInterface.getId() : 0;
        connection.controlTransfer(REQUEST_TYPE, request, value, index, data, data == null ? 0 : data.length, TIMEOUT);
    }
}
