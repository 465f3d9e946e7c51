/*
 * Keeps a Bluetooth link to one chosen board: doInBackground may switch the adapter on, then
 * connects to the given or stored address with up to five timed retries, and a reader thread posts
 * each received chunk to a main-looper Handler that passes the text to the tab picked by
 * constant.TAB_VAL. Progress travels as numeric codes through publishProgress, and
 * onProgressUpdate turns each code into a toast or a new title and icon on the menu item. The
 * adapter, socket, handler, name, address and status are static, so all instances share them.
 * onPreExecute must run first, because it sets up the toast helper, settings and handler.
 */
package peltetia.ashish.anduino_connect.connection.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.database.storage_request_handle;
import peltetia.ashish.anduino_connect.tab_view.Notification;
import peltetia.ashish.anduino_connect.tab_view.graph_view;
import peltetia.ashish.anduino_connect.tab_view.gsm;
import peltetia.ashish.anduino_connect.tab_view.save_view_data;
import peltetia.ashish.anduino_connect.tab_view.send_value;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Each instance can run once: AsyncTask.execute throws IllegalStateException on a second call, and
 * call_of_connection swallows it.
 */
public class bt_connection extends AsyncTask<String, Integer,String> {
    //Intents and Handler to send data on graph screen
    private static BluetoothAdapter btAdapter = null;
    /**
     * Set only by establish_connection; the receiver and call_of_disconnection act on whatever
     * socket it holds, even one opened by another instance.
     */
    private static BluetoothSocket btSocket = null;
    /**
     * Rebuilt in every onPreExecute; ConnectedThread reads it for each message, so data goes to
     * the most recently built handler.
     */
    private static Handler h;
    private final WeakReference<Context> context;
    /**
     * Both flags come from preferences in file_read and default to true when unset.
     */
    private boolean isauto_retry;
    /**
     * Later overwritten with the result of enable(), so false also means the adapter refused to
     * turn on.
     */
    private boolean auto_enable;
    //Broadcast intent to intercept disconnection via System Broadcasts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the linked device's disconnect ends the link; another device, such as a
            // headset, may disconnect while it is up.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && device != null && device.equals(btSocket.getRemoteDevice())) {
                toastView.toastView(Anduino_connect.getContextOfApplication(),Anduino_connect.getContextOfApplication().getString(R.string.device_disconnected));
                // onReceive runs on the main thread for a receiver registered without a Handler,
                // so onProgressUpdate can be called directly here to show the disconnected state.
                connection_status=false;
                onProgressUpdate(16);
                try {
                    btSocket.close();
                } catch (IOException ignored) {}
                try {
                    // Unregistering here means at most one disconnect is handled per successful
                    // connect; an IllegalArgumentException from a receiver that is already gone is
                    // ignored.
                    Anduino_connect.getContextOfApplication().getApplicationContext().unregisterReceiver(mReceiver);
                }
                catch (IllegalArgumentException ignored)
                {
                }
            }
        }
    };
    /**
     * True after a connect succeeds or an open socket is found; false after a failed connect, a
     * disconnect or call_of_disconnection.
     */
    static boolean connection_status=false;
    /**
     * Value of Message.what that marks a chunk read by ConnectedThread; the handler ignores any
     * other value.
     */
    private static final int RECEIVE_MESSAGE = 1;        // Status  for Handler
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * An empty string means no board is set; file_read fills both fields from storage only while
     * they are empty.
     */
    private static String bt_name="";
    private static String bt_address="";
    private toast_view toastView;
    /**
     * Reset in onPreExecute; 0 makes establish_connection show code 17 (connecting), and any
     * higher value shows 20 (retrying).
     */
    private int retry_count=0;
    private shared_preference_service sharedPreferenceService;

    public bt_connection(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(String... params) {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter == null) {
            //Device does not support Bluetooth
            publishProgress(9);
        }
        else if(auto_enable)
        {
            // enable() returns before the adapter is on, hence the polling loop below. It returns
            // false when enabling is refused, and then there is nothing to wait for.
            auto_enable = btAdapter.enable();
        }
        else if(!btAdapter.isEnabled()) {
            //Asks to enable Bluetooth
            publishProgress(13);
            // The adapter stays off, so the isEnabled check below fails and the task returns "1"
            // without trying to connect.
            publishProgress(14);
            publishProgress(7);
        }
        else {
            //show searching state
            publishProgress(12);
        }
        if(auto_enable) {
            try {
                // Checks every 100 ms until the adapter reports enabled, for at most 10 s, as long
                // as the connect retries wait.
                int waited = 0;
                // Example: at most 100 checks of 100 ms, so 10 s; if the adapter reports enabled
                // on the third check, the loop ends after about 300 ms.
                while (!btAdapter.isEnabled() && waited++ < 100) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Exception e) {

            }
        }
        try {
            // If the adapter is still off here, no connect is tried.
            if (btAdapter.isEnabled()) {
                //Check if a Bluetooth device address is stored
                if (bt_address.equals("")) {
                    publishProgress(18);
                    // The return value is not used, because onPostExecute only calls its
                    // superclass.
                    return "";
                } else {
                    //connect device if not connected
                    publishProgress(12);
                    // An already open socket is reused, so starting a new task while connected
                    // only refreshes the menu and button.
                    if (btSocket == null || !btSocket.isConnected()) {
                        establish_connection();
                    } else {
                        publishProgress(10);
                        connection_status=true;
                    }
                    // Example: the first attempt runs with retry_count 0; each check of 0 to 4
                    // against 5 passes and is followed by a 2 s wait, and the check at 5 fails, so
                    // there are at most five retries, about 10 s. A NullPointerException, as when
                    // no socket was ever created, skips the loop and returns "1".
                    while (!btSocket.isConnected()&&isauto_retry) {
                        if(retry_count++<5) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                            }
                            establish_connection();
                        } else break;
                    }
                }
            }
        }catch (NullPointerException e){
            //ignored
        }
    return "1";
    }

    //check if socket is connected and start Thread for listening on input stream
    private void establish_socket() {
        try {
            // The reader thread is started only for a connected socket, so a closed or
            // never-created socket starts no thread.
            if (btSocket != null && btSocket.isConnected()) {
                ConnectedThread mConnectedThread = new ConnectedThread(btSocket);
                mConnectedThread.setName("bluetooth");
                mConnectedThread.start();
            }
        } catch (Exception e) {
            publishProgress(5);
        }
    }

    private void establish_connection() {
        try {
            // Set up device connection
            btAdapter.startDiscovery();
            BluetoothDevice device;
            try {
                if(retry_count==0)
                    publishProgress(17);
                else publishProgress(20);
                // getRemoteDevice rejects a malformed address with an exception, which shows code
                // 1 and then the no-device state 18.
                device = btAdapter.getRemoteDevice(bt_address);
            } catch (Exception e) {
                publishProgress(1);
                publishProgress(18);
                return;
            }

            try {
                // On failure btSocket keeps its earlier value, since the assignment never happens.
                btSocket = createBluetoothSocket(device);
            } catch (IOException e) {
                publishProgress(2);
                publishProgress(15);
                return;
            }
            //Stop device discovery
            btAdapter.cancelDiscovery();
            try {
                // connect blocks this background thread until the link is up or an IOException is
                // thrown.
                btSocket.connect();
                // Code 10 shortens bt_name, so the code 19 toast after it shows the shortened
                // name.
                publishProgress(10);
                publishProgress(19);
                connection_status=true;
                establish_socket();
                //Broadcast intent to know if Bluetooth device disconnected
                IntentFilter disconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                // Registered with the application context so it outlives the Activity; it is
                // registered only after a successful connect.
                Anduino_connect.getContextOfApplication().getApplicationContext().registerReceiver(mReceiver, disconnected);
            } catch (IOException e) {
                // The failed socket is closed before a retry replaces it.
                try {
                    btSocket.close();
                } catch (IOException ignored) {}
                //Show failed dialog on UI Thread
                publishProgress(3);
                publishProgress(15);
                // Leaving the socket closed makes the retry loop in doInBackground try again.
                connection_status=false;
            }
        } catch (Exception e) {
            //Show failed dialog on UI Thread
            publishProgress(4);
            // Any other runtime failure, such as a null adapter, also ends in the connection
            // failed state 15.
            publishProgress(15);
        }
    }

    //Input thread on Android with the SPP
    public class ConnectedThread extends Thread {
        private final DataInputStream mmInStream;
        private final DataOutputStream mmOutStream;

        /**
         * If the streams cannot be fetched, code 11 is published and both wrappers are built
         * around null.
         */
        ConnectedThread(BluetoothSocket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                publishProgress(11);
            }

            mmInStream = new DataInputStream(tmpIn);
            mmOutStream = new DataOutputStream(tmpOut);
        }

        @Override
        public void run() {
            // One 256-byte array is reused for every read; the handler gets a copy, so a later
            // read cannot overwrite a line not yet shown.
            byte[] buffer = new byte[256];
            // buffer store for the stream
            int bytes; // bytes returned from read()
            // The loop ends only on an IOException, such as the one raised after the socket is
            // closed by the receiver or call_of_disconnection.
            while (true) {
                try {
                    // Read from the InputStream and send the received bytes to the Handler(h).
                    bytes = mmInStream.read(buffer);
                    // arg1 carries the byte count so the handler decodes only the bytes filled by
                    // this read.
                    h.obtainMessage(RECEIVE_MESSAGE, bytes, -1, buffer.clone()).sendToTarget();
                } catch (IOException e) {
                    break;
                }
            }
        }

        public void write(String input) {
            // getBytes uses the platform default charset, and a failed write is ignored without
            // any status code.
            byte[] msgBuffer = input.getBytes();           //converts entered String into bytes
            try {
                mmOutStream.write(msgBuffer);                //write bytes over BT connection via outstream
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Codes arrive through publishProgress on the UI thread; the receiver and
     * call_of_disconnection also call this directly. Unknown codes do nothing, and codes 2 and 8
     * show the same toast.
     */
    @Override
    protected void onProgressUpdate(final Integer... value) {
        //Show failed dialog
        if (value[0] == 1) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_error_address));
            //Show failed dialog
        } else if (value[0] == 2) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_error_socket));
            //Show failed dialog
        } else if (value[0] == 3) {
            try {
                // The toast is inside the same try, so if updating the button throws, the
                // connecting error toast is skipped as well.
                bt_connect_display.connect_bt_button.setText(R.string.connect);
                toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_error_connecting));
            }catch(Exception e){
                //ignored
            }
            //Show failed dialog
        } else if (value[0] == 4) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_error_search));
        }
        else if (value[0] == 5) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_socket));

        } else if (value[0] == 6) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_bt_on));
        }
        else if (value[0] == 7) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_bt_off));

        } else if (value[0] == 8) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_error_socket));

        } else if (value[0] == 9) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_no_bt));

        }
        //Set Text on connect button
        else if (value[0] == 10) {
            //Limit name to be displayed
            bt_name=bt_name.substring(0, Math.min(bt_name.length(),10));
            // Example: a 13-character name is cut to its first 10 characters; the static field
            // itself is overwritten, so later uses see the short form.
            Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.connected)+" to "+bt_name);
            Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth_connected);
            try {
                bt_connect_display.connect_bt_button.setText(Anduino_connect.getContextOfApplication().getString(R.string.disconnect).toUpperCase());
            }catch(Exception e){
                //ignored
            }
        }

        // Toast failed message - input stream
        else if (value[0] == 11) {
            toastView.toastView(
                    context.get(),context.get().getString(R.string.toast_error_stream));
        }else if (value[0] == 12) {
            try {
                Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.searching_bt));
                Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth_searching);
            }catch(Exception e){
                //ignored
            }
        }
        else if (value[0] == 13) {
                Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.disabled_bt));
                Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth_disabled);
        }
        else if (value[0] == 14) {
            // The cast requires the stored Context to be an Activity, and the result comes back
            // under request code 1.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context.get()).startActivityForResult(enableBtIntent, 1);
        }
        else if (value[0] == 15) {
            Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.conn_failed));
            Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth);
        }
        else if (value[0] == 16) {
            Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.disconnected));
            Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth);
        }
        else if (value[0] == 17) {

            Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.connecting));
            Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth_searching);

        }else if (value[0] == 18) {
           Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.no_device));
           Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth);
        }
        else if (value[0] == 19) {
            toastView.toastView(context.get(),context.get().getString(R.string.connected)+" to "+bt_name);
        }
        else if (value[0] == 20) {
            Anduino_connect.item.setTitle(Anduino_connect.getContextOfApplication().getString(R.string.retry_conn));
            Anduino_connect.item.setIcon(R.drawable.ic_menu_bluetooth_searching);
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so everything doInBackground needs is ready
        // when it starts.
        sharedPreferenceService=new shared_preference_service();
        toastView=new toast_view();
        retry_count=0;
        file_read();
        // Bound to the main looper so the tab update methods run on the UI thread.
        h = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == RECEIVE_MESSAGE) {                                                                  //if message is what we want
                        byte[] readBuf = (byte[]) msg.obj;                                                // msg.arg1 = bytes from connect thread
                        // Uses the platform default charset; one read can hold part of a line or
                        // several lines, since read returns whatever bytes are available.
                        String readMessage = new String(readBuf, 0, msg.arg1);
                        try {
                            // Any TAB_VAL not listed drops the data, and exceptions from a tab are
                            // ignored so one bad chunk does not stop delivery.
                            switch (constant.TAB_VAL) {
                                case 1:
                                    send_value.receive_show(readMessage);
                                    break;
                                case 5:
                                    graph_view.graphshow(readMessage);
                                    break;
                                case 9:
                                    Notification.notification_show(readMessage);
                                    break;
                                case 11:
                                    gsm.receive(readMessage);
                                    break;
                                case 20:
                                    save_view_data.recieveshow(readMessage);
                                    break;
                                default:
                            }
                        } catch (Exception e) {
                            //Ignored
                         }
                    }
                }
            };
    }

    //Read shared file for bluetooth settings
    private void file_read() {
        //Get BluetoothAddress and setup connection
        String stored_bt_address = (new storage_request_handle()).storage_read_request(3,"btaddress");
        // The stored board is used only when none was given, as at start: a board given to
        // call_of_connection wins.
        if(bt_address.equals("")){
            bt_address= stored_bt_address;
        }
        String stored_bt_name=new storage_request_handle().storage_read_request(3,"btname");
        if(bt_name.equals("")){
            bt_name= stored_bt_name;
        }
        //Get settings to auto turn on bluetooth
        auto_enable=sharedPreferenceService.readBoolean(context.get(),"bluetooth_auto_start",true);
        isauto_retry=sharedPreferenceService.readBoolean(context.get(),"bluetooth_auto_retry",true);

    }

    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        try {
            // The method is looked up by reflection; if lookup or invoke fails, code 8 is shown
            // and the public createRfcommSocketToServiceRecord is used with the same UUID.
            final Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
            return (BluetoothSocket) m.invoke(device, MY_UUID);
        } catch (Exception e) {
            publishProgress(8);
        }
        return device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    //The following methods are used by anduino_connect to Connect

    void call_of_connection(String name, String address) {
        //get bluetooth device data and connect on onClick event
        bt_name = name;
        // Set before execute so file_read, run in onPreExecute, keeps this board instead of the
        // stored one.
        bt_address = address;
        try {
            execute(Anduino_connect.getContextOfApplication().getString(R.string.connect));
        } catch (Exception e) {
            //ignored
        }
    }
    //Disconnect on onClick event
    void call_of_disconnection() {
        // Works from any instance because the socket is static; code 16 is applied directly, so
        // this must be called on the UI thread. If no socket was ever created, the
        // NullPointerException reaches the caller.
        connection_status=false;
        try {
            btSocket.close();
            onProgressUpdate(16);
        } catch (
                IOException ignored) {

        }
    }
}
