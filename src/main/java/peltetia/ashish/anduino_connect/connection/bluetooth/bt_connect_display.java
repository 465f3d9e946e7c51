package peltetia.ashish.anduino_connect.connection.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Set;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.appTheme.dark_light_theme;
import peltetia.ashish.anduino_connect.database.storage_request_handle;

public class bt_connect_display extends Activity {
    int BLUETOOTH_REQUEST = 1;
    TableLayout paired_tableLayout, unpaired_tableLayout;
    TextView textview;
    EditText Bt_name, Bt_address;
    String bt_name = "", bt_address = "";
    TableRow paired_tableRow, unpaired_tableRow;
    public static Button connect_bt_button;
    int i;
    BluetoothAdapter adapter;
    boolean dark_mode = false; // dark or light mode
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read once here. Rows built later use it for text colour, so a theme change shows only
        // after the screen is recreated.
        dark_mode = new dark_light_theme().isNightModeEnabled(bt_connect_display.this); // night mode or normal mode
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_bluetooth_display);
        enabling(); // enabling Bluetooth function
        /* getting connect button , bluetooth name EditText, bluetooth address EditText */
        connect_bt_button = findViewById(R.id.connect);
        Bt_name = findViewById(R.id.bt_name);
        Bt_address = findViewById(R.id.bt_address);
        /* getting paired table layout and unpaired table layout */
        paired_tableLayout = findViewById(R.id.paired_list);
        unpaired_tableLayout = findViewById(R.id.unpaired_list);
        /* when connection is already established that times button text will disconnect */
        if(bt_connection.connection_status) {
            connect_bt_button.setText(getString(R.string.disconnect).toUpperCase());
        }
        bluetooth_paired_list(); // bluetooth paired list function
        bluetooth_unpaired_list(); // bluetooth unpaired list function
        //**********************connect button listener *********************
        connect_bt_button.setOnClickListener(view -> {
            // This matches only because every setText on this button upper-cases the string the
            // same way.
            if (connect_bt_button.getText().equals(getString(R.string.disconnect).toUpperCase())) {
                disable(); // call disable function
            } else {
                /* call bluetooth connection function and passing bluetooth name and address to connection class */
                new bt_connection(bt_connect_display.this).call_of_connection(Bt_name.getText().toString(), Bt_address.getText().toString());
                // Saves the typed name and address whether or not the connection succeeded.
                file_write(); // file write function
                /* when connection is established then button name disconnect */
                if(bt_connection.connection_status) {
                    connect_bt_button.setText(getString(R.string.disconnect).toUpperCase());
                }
            }
            bluetooth_paired_list(); // bluetooth paired list function
            // Unregister here because bluetooth_unpaired_list registers the same receiver again,
            // leaving one registration active.
            unregisterReceiver(mReceiver); // bluetooth un-registered function
            bluetooth_unpaired_list(); // bluetooth unpaired list function
        });
        // ***************************End of Connect Button Listeners ********************

        file_read();

        /* ad */
        if(!Anduino_connect.full_version) {
            MobileAds.initialize(getApplicationContext(), initializationStatus -> {
            });
            AdView mAdView  = findViewById(R.id.adView_connect_bt);
            mAdView.setVisibility(View.VISIBLE);
            // Create an ad request
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        /* ad */
    }

    public void disable() {
        // The label switches back before disconnecting, so the next tap takes the connect branch.
        connect_bt_button.setText(getString(R.string.connect).toUpperCase()); // set connect button to connect
        new bt_connection(bt_connect_display.this).call_of_disconnection(); // call of disconnection class
    }

    public void file_read()  {
        /* going to read bluetooth address from local storage */
        String bt_add = new storage_request_handle().storage_read_request(3,"btaddress");
        // An empty string means nothing was stored, so the field is left unchanged.
        if(!bt_add.equals("")) {
            // If setting the text fails, the value is kept in bt_address instead.
            try {
                Bt_address.setText(bt_add);
            } catch (Exception ignored) {bt_address = bt_add;}
        }
        /* going to read bluetooth name from local storage */
        String bt_name = new storage_request_handle().storage_read_request(3,"btname");
        if(!bt_name.equals("")) {
            // The local bt_name hides the field, so the fallback below needs this.bt_name.
            try {
                Bt_name.setText(bt_name);
            } catch (Exception ignored) {this.bt_name = bt_name;}
        }
    }

    public void file_write() {
        new storage_request_handle().storage_write_request(3, "btaddress" , Bt_address.getText().toString());
        new storage_request_handle().storage_write_request(3, "btname" , Bt_name.getText().toString());
    }

    void enabling() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(adapter == null) {
            Toast.makeText(bt_connect_display.this, getString(R.string.toast_no_bt), Toast.LENGTH_LONG).show();
        }
        else if(!adapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // startActivityForResult returns without waiting for the user's answer, which comes
            // back in onActivityResult.
            startActivityForResult(enableIntent, BLUETOOTH_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the user let Bluetooth be turned on.
        if (requestCode == BLUETOOTH_REQUEST) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(bt_connect_display.this, getString(R.string.toast_bt_on), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(bt_connect_display.this, getString(R.string.toast_bt_off), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* displaying bluetooth paired list */
    private void bluetooth_paired_list() {
        paired_tableLayout.removeAllViews(); // remove all views
        /* add table row and text-view and set table row layout and text-view layout */
        i = 0;
        paired_tableRow = new TableRow(getApplicationContext());
        // The id must equal this row's child index in the table, because the click listeners pass
        // it to getChildAt. Resetting i after removeAllViews keeps the two aligned.
        paired_tableRow.setId(i);
        paired_tableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        textview = new TextView(getApplicationContext());
        textview.setText(getString(R.string.paired_list));
        textview.setTextColor(Color.argb(255, 0, 255, 0));
        textview.setTextSize(20);
        textview.setGravity(Gravity.CENTER_HORIZONTAL);
        paired_tableRow.addView(textview);
        paired_tableLayout.addView(paired_tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        i++;
        // Without an adapter (enabling() has said so) the list keeps its header only.
        if (BluetoothAdapter.getDefaultAdapter() == null) return;
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        //getting devices name and address
        for (BluetoothDevice device : pairedDevices)  {
            paired_tableRow = new TableRow(getApplicationContext());
            paired_tableRow.setId(i);
            paired_tableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
            textview = new TextView(getApplicationContext());
            textview.setText(device.getName());
            textview.append("\n"+ device.getAddress());
            if(dark_mode) {
                textview.setTextColor(Color.argb(255, 255, 255, 255)); // set color for dark mode
            }
            else {
                textview.setTextColor(Color.argb(255, 0, 0, 0)); // set color for normal mode
            }
            textview.setTextSize(20);
            paired_tableRow.addView(textview);
            // set click listener to table row
            // it will set data to EditText view
            paired_tableRow.setOnClickListener(new paired_list());
            paired_tableLayout.addView(paired_tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            i++;
        }
    }

    /* for unpaired devices list */
    private void bluetooth_unpaired_list() {
        i = 0;
        unpaired_tableLayout.removeAllViews();
        /* set unpaired layout params and text-view params */
        unpaired_tableRow = new TableRow(getApplicationContext());
        unpaired_tableRow.setId(i);
        unpaired_tableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        textview = new TextView(getApplicationContext());
        textview.setText(getString(R.string.unpaired_list));
        textview.setTextColor(Color.argb(255, 255, 0, 0));
        textview.setGravity(Gravity.CENTER_HORIZONTAL);
        textview.setTextSize(20);
        unpaired_tableRow.addView(textview);
        unpaired_tableLayout.addView(unpaired_tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        i++;
        // unpaired devices search
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Results arrive through mReceiver as ACTION_FOUND broadcasts, one row per broadcast.
        if (adapter != null) adapter.startDiscovery();
    }

    // broadcast receiver to receive unpaired devices
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Each broadcast adds a new row. Nothing here checks whether that device is
                // already listed.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress();
                unpaired_tableRow = new TableRow(getApplicationContext());
                // i continues from where bluetooth_unpaired_list left it, so each found device
                // gets the next child index as its id.
                unpaired_tableRow.setId(i);
                unpaired_tableRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                textview = new TextView(getApplicationContext());
                textview.setText(deviceName);
                textview.append("\n" + deviceHardwareAddress);
                if(dark_mode) {
                    textview.setTextColor(Color.argb(255, 255, 255, 255)); // set color for dark mode
                }
                else {
                    textview.setTextColor(Color.argb(255, 0, 0, 0)); // set color for normal mode
                }
                textview.setTextSize(20);
                unpaired_tableRow.addView(textview);
                unpaired_tableRow.setOnClickListener(new unpaired_list());
                unpaired_tableLayout.addView(unpaired_tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                i++;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate calls bluetooth_unpaired_list, which registers this receiver, so there is a
        // registration to remove here.
        unregisterReceiver(mReceiver); // bluetooth un-registered
        // The scan started for the unpaired list stops with the screen.
        if (adapter != null) adapter.cancelDiscovery();
    }


    /* click listener for paired devices list */
    private class paired_list implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Row ids equal the row's child index (header 0, devices from 1), so the id selects
            // the clicked row.
            TableRow tableRow = (TableRow) paired_tableLayout.getChildAt(view.getId());
            TextView textView = (TextView) tableRow.getChildAt(0);
            String str = textView.getText().toString();
            Bt_name.setText("");
            // text before the line break is the name, text after it is the address
            for (int i = 0; i < str.length(); i++) {
                if(str.charAt(i) == '\n') {
                    // Step past the line break so the address starts at its first character.
                    i++;
                    str = str.substring(i);
                    break;
                }
                else {
                    Bt_name.append(""+str.charAt(i));
                }
            }
            Bt_address.setText(str);
        }
    }


    /* click listener for unpaired devices list */
    private class unpaired_list implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TableRow tableRow = (TableRow) unpaired_tableLayout.getChildAt(view.getId());
            TextView textView = (TextView) tableRow.getChildAt(0);
            String str = textView.getText().toString();
            Bt_name.setText("");
            // text before the line break is the name, text after it is the address
            for (int i = 0; i < str.length(); i++) {
                if(str.charAt(i) == '\n') {
                    i++;
                    str = str.substring(i);
                    break;
                }
                else {
                    Bt_name.append(""+str.charAt(i));
                }
            }
            Bt_address.setText(str);
        }
    }
}
