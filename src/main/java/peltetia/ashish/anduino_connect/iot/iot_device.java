/*
 * Shows one room's IoT devices as rows with on/off switches and lets the user switch each device
 * through the server. onCreate picks a theme from a stored preference, parses the room and device
 * JSON passed in the launching intent, fills the header and calls setDevice to build the rows.
 * Each switch change posts a request through fetchAsyncData, whose body is handed over in the
 * static constant.jsonObject. The callback sets the switch to the server's answer and stores it
 * locally, and checked_state keeps those programmatic changes from sending new requests. onResume
 * refetches all devices when a preference flag marks a newly added device, then reloads this
 * room's devices from the local database and rebuilds the list.
 */
package peltetia.ashish.anduino_connect.iot;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import peltetia.ashish.anduino_connect.Loader.loader;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.database.app_database;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.iot.setting.iot_device_setting;
import peltetia.ashish.anduino_connect.toast.toast_view;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iot_device extends Activity {

    shared_preference_service sharedPreferenceService;
    loader loader;
    /**
     * Parsed from the "room" extra in getIntentData and read for the header, the room id and the
     * database reload in writeIoTData.
     */
    JSONObject jsonObjectRoom;
    /**
     * Parsed from the "device" extra; writeIoTData replaces it with this room's devices read back
     * from the local database.
     */
    JSONArray jsonArrayDevice;
    get_json_data getJsonData;
    String url;
    fetchAsyncData fetchAsyncData;
    ImageButton imageButton;
    /**
     * Stays empty until onCreate reads the room id; it is sent with each switch request and passed
     * to the settings screen.
     */
    String RoomID = "";
    String username;
    toast_view toastView;
    TextView device_access_text;

    private LinearLayout linearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceService = new shared_preference_service();
        loader = new loader();
        getJsonData = new get_json_data();
        toastView = new toast_view();
        constant constant = new constant();
        url = constant.getiotActivity_url();

        // The theme is chosen before setContentView so the inflated layout uses it; "NA" or any
        // value other than "2" to "7" falls to theme 1.
        Resources.Theme theme = super.getTheme();
        switch (sharedPreferenceService.readString(iot_device.this, "iot_theme", "NA")) {
            case "2":
                setTheme(R.style.themeIoT2);
                theme.applyStyle(R.style.themeIoT2, true);
                break;
            case "3":
                setTheme(R.style.themeIoT3);
                theme.applyStyle(R.style.themeIoT3, true);
                break;
            case "4":
                setTheme(R.style.themeIoT4);
                theme.applyStyle(R.style.themeIoT4, true);
                break;
            case "5":
                setTheme(R.style.themeIoT5);
                theme.applyStyle(R.style.themeIoT5, true);
                break;
            case "6":
                setTheme(R.style.themeIoT6);
                theme.applyStyle(R.style.themeIoT6, true);
                break;
            case "7":
                setTheme(R.style.themeIoT7);
                theme.applyStyle(R.style.themeIoT7, true);
                break;
            default:
                setTheme(R.style.themeIoT1);
                theme.applyStyle(R.style.themeIoT1, true);
                break;
        }

        setContentView(R.layout.iot_device_view);
        TextView roomName = findViewById(R.id.iot_device_view_room_name);
        ImageView imageView = findViewById(R.id.im_arrow_back_iot_device);
        linearLayout = findViewById(R.id.iot_device_container);
        imageButton = findViewById(R.id.iot_device_setting);
        device_access_text = findViewById(R.id.device_access_text);

        // Read once here and reused by every switch request, while getServerData reads the user
        // name again each time.
        username = sharedPreferenceService.getUserName(iot_device.this);
        getIntentData();

        // A missing "name" key throws before RoomID is assigned, so RoomID stays empty and the
        // access text is left unset.
        try {
            roomName.setText(jsonObjectRoom.getString("name"));
            RoomID = jsonObjectRoom.getString("id");
            // isNull is true for an absent key or a JSON null; a value of 3 shows "3 family
            // members have access".
            if (jsonObjectRoom.isNull("access_member")) {
                device_access_text.setText(R.string.only_you_have_access);
            } else {
                device_access_text.setText(jsonObjectRoom.getString("access_member"));
                device_access_text.append(" family members have access");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imageView.setOnClickListener(v -> finish());
        // Must run after getIntentData, since setDevice reads jsonArrayDevice.
        setDevice();
        setSettings();

    }

    private void setSettings() {
        // RoomID is read when the button is clicked, not when the listener is attached.
        imageButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(iot_device.this, iot_device_setting.class);
            intent.putExtra("roomID", RoomID);
            startActivity(intent);
        });
    }

    /**
     * If either extra fails to parse, the stack trace is printed and the matching field keeps its
     * previous value.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        String room = intent.getStringExtra("room");
        String device = intent.getStringExtra("device");

        try {
            jsonObjectRoom = new JSONObject(room);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonArrayDevice = new JSONArray(device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /* false while a server response updates a switch, so the listener does not send another request */
    boolean checked_state = true;

    /**
     * Fills the container with one row per IoT device.
     */
    private void setDevice() {
        // Clears the old rows first, because writeIoTData calls this method again after a refresh.
        linearLayout.removeAllViews();
        if (jsonArrayDevice.length() > 0) {
            for (int i = 0; i < jsonArrayDevice.length(); i++) {
                try {
                    // Each entry is rebuilt from its string form; an entry lacking "name",
                    // "access_id", "value" or a parseable form throws before addView, so it gets
                    // no row and the loop continues.
                    final JSONObject jsonObject = new JSONObject(String.valueOf(jsonArrayDevice.get(i)));
                    View view = View.inflate(iot_device.this, R.layout.iot_device_list_view, null);
                    TextView deviceName = view.findViewById(R.id.iot_device_name);
                    deviceName.setText(jsonObject.getString("name"));

                    TextView deviceInfo = view.findViewById(R.id.iot_device_info);
                    deviceInfo.setText("");
                    deviceInfo.append("Access id: ");
                    deviceInfo.append(jsonObject.getString("access_id"));

                    /*device on/off switch*/
                    Switch stateSwitch = view.findViewById(R.id.iot_device_switch);
                    // The initial state is set before the listener is attached, so it sends no
                    // request; only "1" counts as on.
                    if (jsonObject.getString("value").equals("1")) {
                        stateSwitch.setChecked(true);
                    } else {
                        stateSwitch.setChecked(false);
                    }

                    /*switch Listener*/
                    stateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Skipped while a response callback is setting the switch, so the server's
                        // own answer is not sent back as a new request.
                        if (checked_state) {
                            String value;
                            if (isChecked) {
                                value = "1";
                                loader.load(iot_device.this, getString(R.string.please_wait_truning_on));
                            } else {
                                value = "0";
                                loader.load(iot_device.this, getString(R.string.please_wait_turning_off));
                            }

                            final JSONObject jsonObject1 = new JSONObject();
                            try {
                                // The same request type is used for both directions; the "value"
                                // field carries the requested state, "1" or "0".
                                jsonObject1.put("requestType", "deviceOFF");
                                jsonObject1.put("userName", username);
                                jsonObject1.put("ID", jsonObject.getString("id"));
                                jsonObject1.put("value", value);
                                jsonObject1.put("roomId", RoomID);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The body travels through this shared static field, so it is set
                            // right before the task is created.
                            constant.jsonObject = jsonObject1;
                            // Kept final so the callback can still see what was asked for when the
                            // server reports an error.
                            final String requestedValue = value;
                            fetchAsyncData = new fetchAsyncData(result -> {
                                // Cleared before any setChecked below, so the listener returns
                                // early for these programmatic changes.
                                checked_state = false;
                                loader.cancel_loader();
                                getJsonData.set_json(result);
                                final String error = getJsonData.get_response_data("error");
                                if (error.equals("false")) {
                                    final String data = getJsonData.get_response_data("data");
                                    final String message = getJsonData.get_response_data("message");
                                    toastView.toastView(iot_device.this, message);
                                    // The switch follows the server's "data", not the request;
                                    // asking for "1" and getting "0" leaves the switch off and
                                    // stores "0".
                                    if (data.equals("1")) {
                                        stateSwitch.setChecked(true);
                                    } else {
                                        stateSwitch.setChecked(false);
                                    }

                                    try {
                                        String newValue;
                                        // Any "data" other than "1" is stored as "0", matching the
                                        // switch state just set.
                                        if (data.equals("1")) {
                                            newValue = "1";
                                        } else {
                                            newValue = "0";
                                        }
                                        update_localDB(newValue, jsonObject.getString("id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (error.equals("true")) {
                                    // On an error the switch is turned back to the opposite of the
                                    // request, for example unchecked after a failed turn-on; an
                                    // "error" value other than "true" or "false" leaves the switch
                                    // where the user put it, with no toast.
                                    if (requestedValue.equals("1")) {
                                        stateSwitch.setChecked(false);
                                    } else {
                                        stateSwitch.setChecked(true);
                                    }
                                    final String message = getJsonData.get_response_data("message");
                                    toastView.toastView(iot_device.this, message);
                                }
                                // Restored so later taps by the user send requests again.
                                checked_state = true;
                            });
                            // Runs on the shared thread pool, so requests for several switches can
                            // be in flight at the same time.
                            fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST");
                        }
                    });
                    linearLayout.addView(view);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Placeholder row for a room with no devices; its switch is disabled so no request can
            // be sent.
            View view = View.inflate(iot_device.this, R.layout.iot_device_list_view, null);
            TextView deviceName = view.findViewById(R.id.iot_device_name);
            deviceName.setText("");
            deviceName.append("No Device");
            TextView deviceInfo = view.findViewById(R.id.iot_device_info);
            deviceInfo.setText("");
            deviceInfo.append("NA");
            Switch aSwitch = view.findViewById(R.id.iot_device_switch);
            aSwitch.setEnabled(false);
            linearLayout.addView(view);
        }

    }

    /**
     * Opens the database, updates the stored value of one device by id and closes it again on each
     * call.
     */
    private void update_localDB(String value, String device_id) {
        final app_database oData_base = new app_database(iot_device.this, 4);
        oData_base.open();
        oData_base.update_iot_value(device_id, value);
        oData_base.close();
    }

    @Override
    public void onResume() {
        // The flag is reset before fetching, so each flag set triggers a single refresh; the
        // refresh starts before super.onResume.
        boolean device_added = sharedPreferenceService.readBoolean(iot_device.this, "new_device_added", false);
        if (device_added) {
            sharedPreferenceService.writeBoolean(iot_device.this, "new_device_added", false);
            getServerData();
        }
        super.onResume();
    }

    /**
     * Requests every IoT device of the user, not only this room's, and shows a loader until the
     * callback runs.
     */
    private void getServerData() {
        final JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("requestType", "fetchIoT");
            jsonObject1.put("userName", sharedPreferenceService.getUserName(iot_device.this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        constant.jsonObject = jsonObject1;
        loader.load(this, getString(R.string.updating_device));
        fetchAsyncData = new fetchAsyncData(result -> {
            loader.cancel_loader();
            getJsonData.set_json(result);
            String error = getJsonData.get_response_data("error");
            if (error.equals("false")) {
                String data = getJsonData.get_response_data("data");
                toastView.toastView(iot_device.this, "Device information updated");
                writeIoTData(data);
            } else if (error.equals("true")) {
                String message = getJsonData.get_response_data("message");
                toastView.toastView(iot_device.this, message);
                String accountstatus = getJsonData.get_response_data("accountstatus");
                // The account status is stored only when the response carries a value other than
                // "NA".
                if (!accountstatus.equals("NA")) {
                    sharedPreferenceService.writeString(iot_device.this, "accountstatus", accountstatus);
                }
            }
        });
        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST");
    }

    /**
     * Writes the fetched devices into the local database, then reloads this room's devices from it
     * and rebuilds the rows.
     */
    private void writeIoTData(String json) {
        final app_database oData_base = new app_database(iot_device.this, 4);
        oData_base.open();
        try {
            final JSONArray jsonArray = new JSONArray(json);
            try {
                // The catch sits outside the loop, so an entry that fails to parse stops the loop
                // and the entries after it are not written.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(i)));
                    oData_base.create_iot_db(jsonObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Runs even if parsing the response failed, so the list is then rebuilt from what the
            // database already holds for this room id.
            jsonArrayDevice = oData_base.get_iot_device_db(jsonObjectRoom.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        oData_base.close();
        setDevice();
    }
}
