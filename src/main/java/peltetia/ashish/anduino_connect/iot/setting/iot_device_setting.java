/*
 * Shows a screen for adding a device to one room. onCreate applies the stored theme, reads the
 * room ID from the launching intent and wires a card that opens an "Add Device" dialog. The dialog
 * checks the account, the device type and the name before calling createRequest. createRequest
 * builds a JSON body, hands it over through the static constant.jsonObject field and runs
 * fetchAsyncData as a POST. The response callback dismisses the loader, shows the server's message
 * and, on success, sets two shared preference flags.
 */
package peltetia.ashish.anduino_connect.iot.setting;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import peltetia.ashish.anduino_connect.Loader.loader;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class iot_device_setting extends Activity {

    shared_preference_service sharedPreferenceService;
    loader loader;
    fetchAsyncData fetchAsyncData;
    get_json_data getJsonData;
    toast_view toastView;
    CardView cd1;
    /**
     * Room this screen adds devices to. It is filled from the "roomID" intent extra in onCreate
     * and sent as subId.
     */
    String RoomID = "";
    /**
     * Position 0 is a placeholder label, so only positions above 0 count as a real type, and the
     * chosen position itself becomes the type code.
     */
    List<String> spinnerValue = new ArrayList<>(Arrays.asList("Device Type", "Switch"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceService = new shared_preference_service();
        loader = new loader();
        getJsonData = new get_json_data();
        toastView = new toast_view();

        // The stored "iot_theme" value picks one of seven styles, and "NA" (nothing stored) or any
        // other value falls back to themeIoT1. This must happen before setContentView so the
        // inflated views take the chosen style.
        Resources.Theme theme = super.getTheme();
        switch (sharedPreferenceService.readString(this, "iot_theme", "NA")) {
            case "1":
                this.setTheme(R.style.themeIoT1);
                theme.applyStyle(R.style.themeIoT1, true);
                break;
            case "2":
                this.setTheme(R.style.themeIoT2);
                theme.applyStyle(R.style.themeIoT2, true);
                break;
            case "3":
                this.setTheme(R.style.themeIoT3);
                theme.applyStyle(R.style.themeIoT3, true);
                break;
            case "4":
                this.setTheme(R.style.themeIoT4);
                theme.applyStyle(R.style.themeIoT4, true);
                break;
            case "5":
                this.setTheme(R.style.themeIoT5);
                theme.applyStyle(R.style.themeIoT5, true);
                break;
            case "6":
                this.setTheme(R.style.themeIoT6);
                theme.applyStyle(R.style.themeIoT6, true);
                break;
            case "7":
                this.setTheme(R.style.themeIoT7);
                theme.applyStyle(R.style.themeIoT7, true);
                break;
            default:
                this.setTheme(R.style.themeIoT1);
                theme.applyStyle(R.style.themeIoT1, true);
                break;
        }

        setContentView(R.layout.iot_device_setting_view);
        cd1 = findViewById(R.id.add_new_device_setting);

        //Get room ID
        RoomID = getIntent().getStringExtra("roomID");
        addListener();

        ImageView imageView = findViewById(R.id.im_arrow_back_iot_device_setting);
        imageView.setOnClickListener(view -> {
            finish();
        });
    }

    private void addListener() {

        cd1.setOnClickListener(view -> {
            // A fresh dialog view, spinner and adapter are built on every click, so nothing typed
            // or selected carries over between dialogs.
            View ViewDialog = View.inflate(this, R.layout.iot_add_new_device, null);
            EditText IoTDeviceName = ViewDialog.findViewById(R.id.iot_device_name);
            IoTDeviceName.setHint("Enter device name");
            //type of device spinner
            Spinner spinner = ViewDialog.findViewById(R.id.type_of_device);
            spinner.setVisibility(View.VISIBLE);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerValue);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            //display dialog box
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle("Add Device")
                    .setView(ViewDialog)
                    .setPositiveButton("Add", (dialogInterface, i) -> {
                        //add IoT here
                        if (!sharedPreferenceService.getUserName(this).equals("NA")) {
                            if (spinner.getSelectedItemPosition() > 0) {
                                // Only an exactly empty string is rejected, so a name made of
                                // spaces still passes.
                                if (!IoTDeviceName.getText().toString().equals("")) {
                                    createRequest(IoTDeviceName.getText(), "Device", String.valueOf(spinner.getSelectedItemPosition()));
                                } else {
                                    toastView.toastView(this, "Device name cannot be empty");
                                }
                            } else {
                                toastView.toastView(this, "Select device type first");
                            }
                        } else {
                            toastView.toastView(this, "Account error");
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();


        });
    }

    private void createRequest(Editable name, String iotType, String typeOfIoT) {
        loader.load(this, getString(R.string.please_wait));
        String url = new constant().getiotActivity_url();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestType", "createDevice");
            jsonObject.put("userName", sharedPreferenceService.getUserName(this));
            jsonObject.put("name", name);
            jsonObject.put("iotType", iotType);
            // Selecting "Switch" gives position 1, so typeOfIoT is "1" and typeDevice becomes "S".
            // With the current two-entry list no other position reaches this method.
            if (typeOfIoT.equals("1")) {
                jsonObject.put("typeDevice", "S");
            }
            jsonObject.put("subId", RoomID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body travels through this static field rather than as a task argument, so it has to
        // be assigned before the task is started below.
        constant.jsonObject = jsonObject;
        fetchAsyncData = new fetchAsyncData(result -> {
            loader.cancel_loader();
            getJsonData.set_json(result);
            String error = getJsonData.get_response_data("error");
            // Only the strings "false" and "true" are handled. Any other value, including an
            // absent key, leaves the loader dismissed but shows no message.
            if (error.equals("false")) {
                String message = getJsonData.get_response_data("message");
                toastView.toastView(this, message);
                // Both flags are written only when the server reports no error.
                sharedPreferenceService.writeBoolean(this, "new_device_added", true);
                sharedPreferenceService.writeBoolean(this, "new_device_added1", true);
            } else if (error.equals("true")) {
                String message = getJsonData.get_response_data("message");
                toastView.toastView(this, message);
            }
        });
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST");
    }
}
