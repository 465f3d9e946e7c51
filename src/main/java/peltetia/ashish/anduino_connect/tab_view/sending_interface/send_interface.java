package peltetia.ashish.anduino_connect.tab_view.sending_interface;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connection;
import peltetia.ashish.anduino_connect.connection.serial.Serial_communication;

import java.util.Set;

public class send_interface {
    /**
     * Static: all instances share one cached thread.
     */
    private static bt_connection.ConnectedThread connectedThread;

    public boolean send(String data)
    {
        // Bluetooth wins if both modes are set; with neither, nothing is sent.
        if (Anduino_connect.bluetooth_mode) {
            // Reuse the cache only while its name is still "bluetooth" and its reader still runs; a closed link ends it.
            if (connectedThread != null && connectedThread.getName().equals("bluetooth") && connectedThread.isAlive()) {
                connectedThread.write(data);
                return true;
            } else {
                get_bt();
                if (connectedThread != null) {
                    connectedThread.write(data);
                    return true;
                }
                return false;
            }
        } else if (Anduino_connect.serial_mode) {
            return Serial_communication.write(data);
        } else {
            return false;
        }
    }




    // Looks up the running bluetooth connection thread by its thread name; with none, send reports false.
    private void get_bt()
    {
        if (Anduino_connect.bluetooth_mode)
        {
            connectedThread = null;
            Set<Thread> setOfThread = Thread.getAllStackTraces ().keySet();
            Thread[] threadArray = setOfThread.toArray(new Thread[setOfThread.size()]);
            for (Thread thread : threadArray) {
                if ( thread.getName().equals("bluetooth")){
                    // The first thread named "bluetooth" must be a ConnectedThread, or the cast
                    // throws.
                    connectedThread = (bt_connection.ConnectedThread) thread;
                    break;}
            }
        }

    }

}
