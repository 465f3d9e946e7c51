/*
 * Shows a user's smart-home rooms as pairs of cards, with each room's on/off state, device count
 * and access details. It reads the theme and the user identity from shared preferences, then
 * registers a connectivity receiver. When the device is online, the receiver calls after_trigger,
 * which gets a fingerprint if one is missing and then fetches the rooms. Fetched rooms go into the
 * local app_database, and printIoTData always rebuilds the screen from that database, not from the
 * network reply. Toggling a room's switch posts the new status, then refresh_data pulls the latest
 * states and redraws. Every request body is put in the static constant.jsonObject just before its
 * fetchAsyncData is started.
 */
package peltetia.ashish.anduino_connect.iot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import peltetia.ashish.anduino_connect.Loader.loader;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.database.app_database;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.iot.setting.iot_home_setting_view;
import peltetia.ashish.anduino_connect.toast.toast_view;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iot_home extends Activity {

    LinearLayout linearLayout;
    /**
     * Created in check_internet_connectivity and unregistered in onDestroy; both calls must use
     * this same instance.
     */
    private BroadcastReceiver mNetworkReceiver;
    loader loader;
    /**
     * Reassigned for every request, so it only refers to the most recently started one; each
     * instance is executed exactly once.
     */
    fetchAsyncData fetchAsyncData;
    /**
     * Room list as last read from the local database by printIoTData.
     */
    JSONArray jsonArrayIoTRoom;
    /**
     * username, mailid and FingerPrint are read once in onCreate; "NA" marks a missing mail id or
     * fingerprint, and after_trigger overwrites FingerPrint once the server issues one.
     */
    String url,username,mailid,FingerPrint;
    get_json_data getJsonData;
    toast_view toastView;
    shared_preference_service sharedPreferenceService;
    /**
     * Stays null until the first offline broadcast, and is only replaced when it is null or not
     * showing.
     */
    ProgressDialog progressBar;
    ImageButton add_home,home_home,stats_home,setting_home,clock_home;
    TextView welcomeText;
    /**
     * Shared by every room switch: while it is false, the switch listeners send nothing, so a
     * switch can be set back in code without starting a new request.
     */
    boolean checked_state=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferenceService = new shared_preference_service();
        Resources.Theme theme = super.getTheme();
        // The "iot_theme" preference holds "2" to "7" to pick a style; any other value, including
        // the default "NA", falls to themeIoT1. The theme is set before setContentView so the
        // inflated views take its attributes.
        String color = sharedPreferenceService.readString(iot_home.this,"iot_theme","NA");
        switch (color) {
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

        setContentView(R.layout.iot_home);
        linearLayout = (LinearLayout) findViewById(R.id.linear_layout_iot_home);
        add_home = findViewById(R.id.iot_home_add);
        home_home = findViewById(R.id.iot_home_home);
        stats_home = findViewById(R.id.iot_home_stats);
        setting_home = findViewById(R.id.iot_home_setting);
        clock_home = findViewById(R.id.iot_home_clock);
        welcomeText = findViewById(R.id.welcome_text);


        // These reads must come before check_internet_connectivity, because the first connectivity
        // broadcast calls after_trigger, which reads mailid and FingerPrint.
        username = sharedPreferenceService.getUserName(iot_home.this);
        mailid = sharedPreferenceService.getMailId(iot_home.this);
        FingerPrint = sharedPreferenceService.getFingerprint(iot_home.this);
        loader = new loader();
        getJsonData = new get_json_data();
        toastView = new toast_view();
        // All requests go to this one URL with POST; the "requestType" field in the body selects
        // the server action.
        url = new constant().getiotActivity_url();
        check_internet_connectivity();
        menu_items();

    }

    private void menu_items(){
        add_home.setOnClickListener(view -> {

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(iot_home.this);
            alertDialog.setTitle("Create New Room");
            alertDialog.setMessage("Enter Name Of The Room");

            // The EditText is built in code and used as the whole dialog body, so the typed room
            // name is read from it in the Add handler.
            final EditText input = new EditText(iot_home.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            alertDialog.setView(input);
            alertDialog.setPositiveButton("Add",
                    (dialog, which) -> {

                        // A room is created under the fingerprint rather than the username, so
                        // adding is refused until after_trigger has stored a fingerprint.
                        if (FingerPrint.equals("") || FingerPrint.equals("NA")){
                            Toast.makeText(iot_home.this,"FingerPrint error",Toast.LENGTH_LONG).show();
                        } else {

                            // Only an exactly empty name is refused; a name of spaces passes
                            // through to createRequest.
                            if (!input.getText().toString().equals("")){
                                createRequest(input.getText());
                            } else {
                                Toast.makeText(iot_home.this,"Room name cannot be empty",Toast.LENGTH_LONG).show();
                            }


                        }




                    });

            alertDialog.create().show();

        });

        setting_home.setOnClickListener(view -> startActivity(new Intent(iot_home.this, iot_home_setting_view.class)));

        home_home.setOnClickListener(view -> {

            toastView.toastView(iot_home.this,"Under Construction");

        });
        clock_home.setOnClickListener(view -> {

            toastView.toastView(iot_home.this,"Under Construction");

        });
        stats_home.setOnClickListener(view -> {

            toastView.toastView(iot_home.this,"Under Construction");

        });

    }

    /**
     * Runs on every online broadcast. With no mail id it shows an account dialog; with a mail id
     * but no fingerprint it first requests one; otherwise it fetches rooms at once. Either way it
     * ends in getServerData plus printIoTData.
     */
    public void after_trigger() {

        if (!mailid.equals("NA")){


            if(FingerPrint.equals("NA")){

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("requestType","createFingerprint");
                    jsonObject.put("userName",username);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // constant.jsonObject is a single static slot shared by all requests here, so it
                // must be filled right before the matching executeOnExecutor call.
                constant.jsonObject = jsonObject;

                loader.load(iot_home.this,getString(R.string.please_wait));
                fetchAsyncData = new fetchAsyncData(response -> {
                    loader.cancel_loader();

                    getJsonData.set_json(response);
                    String response_value = getJsonData.get_response_data("message");
                    // The server message is shown whatever the outcome; only an "error" value of
                    // exactly "false" counts as success.
                    toastView.toastView(iot_home.this,response_value);
                    String error_value = getJsonData.get_response_data("error");
                    if (error_value.equals("false")){
                        String fingerPrint = getJsonData.get_response_data("data");
                        // The new fingerprint is saved to preferences and copied into the field,
                        // because the add-room check and createRequest read the field.
                        sharedPreferenceService.writeString(iot_home.this,"fingerprint",fingerPrint);
                        this.FingerPrint = fingerPrint;
                        // printIoTData draws what is already stored locally at once, and
                        // getServerData redraws again when its own reply arrives.
                        getServerData();
                        printIoTData();

                    }

                });

                // THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of one after
                // another on AsyncTask's default serial executor.
                fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
            } else {
                getServerData();
                printIoTData();
            }

        } else {

            // The dialog cannot be dismissed by tapping outside, so the user must pick OK (open
            // the login screen by action name and close this one) or Cancel (close this one).
            AlertDialog.Builder dialog = new AlertDialog.Builder(iot_home.this);
            dialog.setTitle(getString(R.string.account_error));
            dialog.setMessage(getString(R.string.account_error_msg));
            dialog.setPositiveButton(getString(R.string.ok),
                    (dialog1, which) -> {
                        startActivity(new Intent("login_account_activity"));
                        iot_home.this.finish();

                    });
            dialog.setNegativeButton(getString(R.string.cancel_button),
                    (dialog12, which) -> iot_home.this.finish());
            dialog.setCancelable(false);
            dialog.create().show();

        }


    }

    /**
     * Fetches the full room list for the username and stores it locally. Any "error" value other
     * than "false" or "true" is ignored.
     */
    private void getServerData(){

        // The text is cleared before appending the greeting, so repeated calls do not pile up
        // greetings.
        welcomeText.setText("");
        welcomeText.append("Hi "+sharedPreferenceService.getName(iot_home.this));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestType","fetchIoT");
            jsonObject.put("userName",username);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        constant.jsonObject = jsonObject;

        fetchAsyncData = new fetchAsyncData(response -> {

            getJsonData.set_json(response);
            String error_value = getJsonData.get_response_data("error");
            if (error_value.equals("false")){
                String data_value = getJsonData.get_response_data("data");
                // The data is written before printIoTData runs, since printIoTData reads only the
                // database.
                writeIoTData(data_value);
                printIoTData();


            }  else if (error_value.equals("true")){
                String response_value = getJsonData.get_response_data("message");
                toastView.toastView(iot_home.this,response_value);
                String account_status = getJsonData.get_response_data("accountstatus");
                // The account status is saved only when the reply carries a real value, not the
                // "NA" placeholder.
                if (!account_status.equals("NA")){
                    sharedPreferenceService.writeString(iot_home.this,"accountstatus",account_status);
                }
            }

        });

        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");

    }

    /**
     * Parses the reply as a JSON array and passes each element to create_iot_db. The try encloses
     * the whole loop, so one malformed element stops the rest, but close still runs because it
     * comes after the catch.
     */
    private void writeIoTData(String data){

        // The database is opened and closed on every call, with the same constructor argument as
        // the other database uses in this class.
        app_database app_database = new app_database(iot_home.this,4);
        app_database.open();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int count = 0;count<jsonArray.length();count++){

                JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(count)));
                app_database.create_iot_db(jsonObject);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        app_database.close();
    }

    /**
     * Clears the list and rebuilds every row from the local database, so it can be called any
     * number of times without duplicating cards.
     */
    private void printIoTData(){

        linearLayout.removeAllViews();

        app_database app_database = new app_database(iot_home.this,4);
        app_database.open();
        jsonArrayIoTRoom = app_database.get_iot_db();
        JSONArray jsonArray = jsonArrayIoTRoom;
        // Two rooms per row: the right card takes the even index, the left card the following one
        for (int count = 0;count<jsonArray.length();count = count+2){

            // Each inflated row holds a right_side and a left_side card for one pair of rooms.
            View view = View.inflate(iot_home.this, R.layout.iot_home_list_view,null);

            try {
                JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(count)));
                CardView cardView = view.findViewById(R.id.right_side_room);

                TextView room_name = view.findViewById(R.id.right_side_room_name);
                room_name.setText(jsonObject.getString("name"));

                Switch room_switch = view.findViewById(R.id.right_side_room_switch);
                // "A" turns the switch on; "I" turns it off and dims the card; any other status
                // leaves the switch as the layout sets it.
                if(jsonObject.getString("status").equals("A"))
                    room_switch.setChecked(true);
                else if (jsonObject.getString("status").equals("I")){
                    room_switch.setChecked(false);
                    cardView.setCardBackgroundColor(getResources().getColor(R.color.colordirtywhite));
                }

                // This listener also fires when the switch is set in code, which is why
                // checked_state guards it.
                room_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    if (checked_state){
                        // final_status ends as "A" for on and "I" for off; it is copied to
                        // finalFinal_status because the reply lambda can only capture an
                        // effectively final variable.
                        String final_status = "I";
                        if (isChecked){
                            final_status = "A";
                            loader.load(iot_home.this,(getString(R.string.please_wait_enabling)));
                        } else {
                            final_status = "I";
                            loader.load(iot_home.this,(getString(R.string.please_wait_disabling)));
                        }

                        JSONObject jsonObject1 = new JSONObject();
                        try {
                            // The request carries this room's id and the wanted status.
                            jsonObject1.put("requestType","allOFF");
                            jsonObject1.put("userName",username);
                            jsonObject1.put("ID",jsonObject.getString("id"));
                            jsonObject1.put("status",final_status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        constant.jsonObject = jsonObject1;

                        String finalFinal_status = final_status;
                        fetchAsyncData = new fetchAsyncData(response -> {
                            loader.cancel_loader();

                            getJsonData.set_json(response);
                            String error_value = getJsonData.get_response_data("error");
                            if (error_value.equals("false")){
                                String response_value = getJsonData.get_response_data("message");
                                toastView.toastView(iot_home.this,response_value);


                            }  else if (error_value.equals("true")){
                                // Example: the user turns a room on, so "A" is sent; if the server
                                // replies "error" "true", the switch is set to !true = off, and
                                // checked_state is false meanwhile so no second request goes out.
                                checked_state = false;
                                room_switch.setChecked(!finalFinal_status.equals("A"));
                                checked_state = true;
                                String response_value = getJsonData.get_response_data("message");
                                toastView.toastView(iot_home.this,response_value);
                            }

                            // States are refreshed after either outcome, so the cards end up
                            // matching the server.
                            refresh_data();

                        });

                        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
                    }

                });

                // The device count comes from the local database for this room id, and the same
                // array is passed on to iot_device when the card is tapped.
                JSONArray jsonArray1 = app_database.get_iot_device_db(jsonObject.getString("id"));
                TextView deviceCount = view.findViewById(R.id.right_side_room_device_count);
                deviceCount.setText(String.valueOf(jsonArray1.length()));
                deviceCount.append(" Devices");

                cardView.setOnClickListener(view1 -> {
                    Intent intent = new Intent(iot_home.this, iot_device.class);
                    // Room and devices are passed as JSON strings in the intent extras.
                    intent.putExtra("device", jsonArray1.toString());
                    intent.putExtra("room", jsonObject.toString());
                    startActivity(intent);

                });

                TextView more_menu = view.findViewById(R.id.right_side_room_access);
                // isNull is true both for a JSON null and for a missing key, and either case shows
                // the only-you text.
                if (jsonObject.isNull("access_member")){
                    more_menu.setText(R.string.only_you_have_access);
                } else {
                    more_menu.setText(jsonObject.getString("access_member"));
                    more_menu.append(" family members have access");
                }

                // The "access_id" preference defaults to true, so access ids are shown unless the
                // user has turned them off.
                String show_access_id = sharedPreferenceService.readBoolean(iot_home.this,"access_id",true) ? "T" : "F";
                if (show_access_id.equals("T")){
                    TextView access_id1 = view.findViewById(R.id.right_side_room_access_code);
                    access_id1.setText("");
                    access_id1.append("Access id: "+jsonObject.getString("access_id"));
                } else {
                    TextView access_id1 = view.findViewById(R.id.right_side_room_access_code);
                    access_id1.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // For an odd room count, the last row asks for an index one past the end;
                // JSONException is thrown and the left card is hidden. Example: with 3 rooms, rows
                // start at 0 and 2, and index 3 does not exist.
                JSONObject jsonObject2 = new JSONObject(String.valueOf(jsonArray.get(count+1)));
                CardView cardView1 = view.findViewById(R.id.left_side_room);
                TextView room_name1 = view.findViewById(R.id.left_side_room_name);
                room_name1.setText(jsonObject2.getString("name"));

                Switch room_switch1 = view.findViewById(R.id.left_side_room_switch);
                if(jsonObject2.getString("status").equals("A"))
                    room_switch1.setChecked(true);
                else if (jsonObject2.getString("status").equals("I")){
                    room_switch1.setChecked(false);
                    cardView1.setCardBackgroundColor(getResources().getColor(R.color.colordirtywhite));
                }

                room_switch1.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    if (checked_state){
                        String final_status = "I";
                        if (isChecked){
                            final_status = "A";
                            loader.load(iot_home.this,(getString(R.string.please_wait_enabling)));
                        } else {
                            final_status = "I";
                            loader.load(iot_home.this,(getString(R.string.please_wait_disabling)));
                        }

                        JSONObject jsonObject3 = new JSONObject();
                        try {
                            jsonObject3.put("requestType","allOFF");
                            jsonObject3.put("userName",username);
                            jsonObject3.put("ID",jsonObject2.getString("id"));
                            jsonObject3.put("status",final_status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        constant.jsonObject = jsonObject3;

                        String finalFinal_status1 = final_status;
                        fetchAsyncData = new fetchAsyncData(response -> {
                            loader.cancel_loader();

                            getJsonData.set_json(response);
                            String error_value = getJsonData.get_response_data("error");
                            if (error_value.equals("false")){
                                String response_value = getJsonData.get_response_data("message");
                                toastView.toastView(iot_home.this,response_value);


                            }  else if (error_value.equals("true")){
                                checked_state = false;
                                room_switch1.setChecked(!finalFinal_status1.equals("A"));
                                checked_state = true;
                                String response_value = getJsonData.get_response_data("message");
                                toastView.toastView(iot_home.this,response_value);
                            }

                            refresh_data();

                        });

                        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
                    }

                });

                JSONArray jsonArray2 = app_database.get_iot_device_db(jsonObject2.getString("id"));
                TextView deviceCount = view.findViewById(R.id.left_side_room_device_count);
                deviceCount.setText(String.valueOf(jsonArray2.length()));
                deviceCount.append(" Devices");

                cardView1.setOnClickListener(view12 -> {
                    Intent intent = new Intent(iot_home.this, iot_device.class);
                    intent.putExtra("device", jsonArray2.toString());
                    intent.putExtra("room", jsonObject2.toString());
                    startActivity(intent);

                });

                TextView more_menu = view.findViewById(R.id.left_side_room_access);
                if (jsonObject2.isNull("access_member")){
                    more_menu.setText(R.string.only_you_have_access);
                } else {
                    more_menu.setText(jsonObject2.getString("access_member"));
                    more_menu.append(" family members have access");
                }

                String show_access_id = sharedPreferenceService.readBoolean(iot_home.this,"access_id",true) ? "T" : "F";
                if (show_access_id.equals("T")){
                    TextView access_id1 = view.findViewById(R.id.left_side_room_access_code);
                    access_id1.setText("");
                    access_id1.append("Access id: "+jsonObject2.getString("access_id"));
                } else {
                    TextView access_id1 = view.findViewById(R.id.left_side_room_access_code);
                    access_id1.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                CardView cardView1 = view.findViewById(R.id.left_side_room);
                // INVISIBLE hides the card but keeps its space in the row.
                cardView1.setVisibility(View.INVISIBLE);
            }

            // The row is added even if a JSONException cut the right card's setup short, leaving
            // that card partly filled.
            linearLayout.addView(view);
        }
        app_database.close();
    }

    /**
     * Asks the server for the current state of each item and updates only status and value in the
     * stored rows, then redraws.
     */
    private void refresh_data(){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestType","fetchStateIoT");
            jsonObject.put("userName",username);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        constant.jsonObject = jsonObject;

        fetchAsyncData = new fetchAsyncData(response -> {

            getJsonData.set_json(response);
            String error_value = getJsonData.get_response_data("error");
            // On success the database is updated before printIoTData, which reads only the
            // database.
            if (error_value.equals("false")){
                String data_value = getJsonData.get_response_data("data");
                updateIoTDATA(data_value);
                printIoTData();


            }  else if (error_value.equals("true")){
                String response_value = getJsonData.get_response_data("message");
                toastView.toastView(iot_home.this,response_value);
                String account_status = getJsonData.get_response_data("accountstatus");
                if (!account_status.equals("NA")){
                    sharedPreferenceService.writeString(iot_home.this,"accountstatus",account_status);
                }
            }

        });

        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");


    }

    /**
     * Every element must have "id", "status" and "value"; if one is missing, getString throws, and
     * it and all later elements are skipped.
     */
    private void updateIoTDATA(String data) {

        app_database app_database = new app_database(iot_home.this,4);
        app_database.open();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int count = 0;count<jsonArray.length();count++){

                JSONObject jsonObject = new JSONObject(String.valueOf(jsonArray.get(count)));
                String id = jsonObject.getString("id");
                String status = jsonObject.getString("status");
                String value = jsonObject.getString("value");
                app_database.update_iot_status_value(id,status,value);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        app_database.close();
    }

    /**
     * An inner class, so it can reach the activity's progress dialog and after_trigger.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                boolean status = isOnline(context);

                if (status) {

                    try {
                        // dismiss is wrapped because progressBar is still null if no offline
                        // broadcast has come yet.
                        progressBar.dismiss();
                    } catch (Exception ignored) {

                    }
                    // Since this runs on every online broadcast, each reconnect fetches the rooms
                    // again.
                    after_trigger();

                } else if (progressBar == null || !progressBar.isShowing()) {

                    // The dialog cannot be cancelled, so back is overridden to dismiss it and
                    // close the screen instead of leaving the user stuck.
                    progressBar = new ProgressDialog(iot_home.this) {
                        @Override
                        public void onBackPressed() {
                            progressBar.dismiss();
                            iot_home.this.finish();
                        }
                    };
                    progressBar.setCancelable(false);
                    progressBar.setMessage("Waiting for internet connection...");
                    progressBar.show();

                }

            } catch (NullPointerException e) {

            }

        }

        /**
         * Reports online only when an active network exists and is connected; a missing
         * ConnectivityManager or network gives false.
         */
        private boolean isOnline(Context context) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = null;
                if (cm != null) {
                    netInfo = cm.getActiveNetworkInfo();
                }
                return (netInfo != null && netInfo.isConnected());
            } catch (NullPointerException e) {
                return false;
            }
        }
    }

    private void check_internet_connectivity(){

        mNetworkReceiver = new iot_home.NetworkChangeReceiver();
        registerNetworkBroadcastForNougat();

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterNetworkChanges();

    }

    private void registerNetworkBroadcastForNougat() {

        try {

            // CONNECTIVITY_ACTION is a sticky broadcast, so onReceive is called with the current
            // state right after registering, and that is what first starts after_trigger.
            registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Exception ignored) {
        }

    }

    protected void unregisterNetworkChanges() {

        try {

            unregisterReceiver(mNetworkReceiver);

        } catch (IllegalArgumentException e) {
            // The Receiver is not registered
        }

    }

    /**
     * Sends a createRoom request under the stored fingerprint, with the typed name as deviceName.
     * The server message is always shown, and on success the rooms are fetched again and redrawn.
     */
    private void createRequest(Editable text) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("requestType", "createRoom");
            jsonObject.put("fingerPrint", FingerPrint);
            jsonObject.put("type", "Room");
            jsonObject.put("deviceName", text);
            jsonObject.put("deviceType", "NA");
            jsonObject.put("subid", "zzz");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        constant.jsonObject = jsonObject;

        loader.load(iot_home.this,getString(R.string.please_wait));
        fetchAsyncData = new fetchAsyncData(response -> {
            loader.cancel_loader();

            getJsonData.set_json(response);
            String response_value = getJsonData.get_response_data("message");
            toastView.toastView(iot_home.this,response_value);
            String error_value = getJsonData.get_response_data("error");
            if (error_value.equals("false")){

                getServerData();
                printIoTData();
            }

        });

        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
    }

    @Override
    public void onResume() {

        // On return to this screen: an "activity_restart" value of "T" restarts the activity;
        // otherwise a "new_device_added1" flag triggers a new fetch; otherwise the list is only
        // redrawn from local data.
        if (sharedPreferenceService.readString(iot_home.this,"activity_restart","NA").equals("T")){

            // The flag is reset before restarting, so the new instance does not restart again.
            sharedPreferenceService.writeString(iot_home.this,"activity_restart","N");
            // A value of 0 passed to overridePendingTransition means no animation for that
            // transition.
            int enter_animation = 0;
            int exit_animation = 0;

            Intent intent = new Intent();
            intent.setClass(iot_home.this, getClass());

            // Finishing and then starting the same class gives a fresh instance whose onCreate
            // reads and applies the theme preference again.
            overridePendingTransition(enter_animation, exit_animation);
            finish();

            overridePendingTransition(enter_animation, exit_animation);
            startActivity(intent);

        } else if (sharedPreferenceService.readBoolean(iot_home.this,"new_device_added1",false)){
            // The flag is cleared first, so only one refetch happens for each time it is set.
            sharedPreferenceService.writeBoolean(iot_home.this,"new_device_added1",false);
            this.getServerData();
        } else {
            printIoTData();
        }

        super.onResume();

    }
}
