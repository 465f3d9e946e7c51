package peltetia.ashish.anduino_connect.connection.serial.serial_helper.usbserial;

public interface UsbSerialInterface {
    /**
     * Called on the reader thread with each chunk of bytes from the device.
     */
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
