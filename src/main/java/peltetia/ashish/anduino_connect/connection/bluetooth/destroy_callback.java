/*
 * A started service that does nothing when started, but when the app's task is removed or the
 * service is destroyed, it closes the shared Bluetooth socket through a new bt_connection and then
 * turns the adapter off if the "bluetooth_auto_close" preference allows.
 */
package peltetia.ashish.anduino_connect.connection.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;

import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;

public class destroy_callback extends Service {
    public destroy_callback() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // A new instance can close the link because the socket lives in a static field of
            // bt_connection.
            new bt_connection(this).call_of_disconnection();
        }catch (Exception e){
            //ignored
        }
        try {
            turn_off_bt();
        }catch (Exception e){
            //ignored
        }
        // stopSelf leads to onDestroy, which runs the same two steps again.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        try {
            new bt_connection(this).call_of_disconnection();
        }catch (Exception e){
            //ignored
        }
        try {
            turn_off_bt();
        }catch (Exception e){
            //ignored
        }

        super.onDestroy();

    }
    public void turn_off_bt() {
        Boolean enable_status=(new shared_preference_service()).readBoolean(this,"bluetooth_auto_close", true);
            BluetoothAdapter mBluetoothAdapter = null;
            try {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // The adapter is disabled only when the preference, which defaults to true, is set
                // and the adapter is on.
                if(enable_status&&mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.disable();
            }catch (StringIndexOutOfBoundsException e){
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.disable();
                }
            }
        }
}
