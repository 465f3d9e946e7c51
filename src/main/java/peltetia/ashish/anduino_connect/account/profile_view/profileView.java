/*
 * Shows the profile cached in preferences by the login screen and lets the user sign out. onCreate
 * reads each stored field once and fills the views. The logout handler sends a LOGOUT request
 * through the shared constant.jsonObject and a fetchAsyncData task. On success it clears the
 * cached account and returns to the login screen.
 */
package peltetia.ashish.anduino_connect.account.profile_view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import peltetia.ashish.anduino_connect.Loader.loader;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.account.login_event;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.toast.toast_view;

import org.json.JSONException;
import org.json.JSONObject;

public class profileView extends Activity {

    EditText mailid;
    EditText username;
    EditText name;
    EditText dob;
    EditText gender;
    EditText phonenumber;
    Button logoutButton;

    loader loader;
    toast_view toastView;
    fetchAsyncData fetchAsyncData;
    get_json_data getJsonData;
    shared_preference_service sharedPreferenceService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_profile_view);




        mailid = findViewById(R.id.profile_email);
        username = findViewById(R.id.profile_username);
        name = findViewById(R.id.profile_name);
        dob = findViewById(R.id.profile_dob);
        gender = findViewById(R.id.profile_gender);
        phonenumber = findViewById(R.id.profile_ph);
        logoutButton = findViewById(R.id.profile_logout_button);

        loader = new loader();
        toastView = new toast_view();
        getJsonData = new get_json_data();

        sharedPreferenceService = new shared_preference_service();
        // Every key defaults to "NA"; mail and user name are shown even when that default comes
        // back, while the fields below hide it.
        String mailv = sharedPreferenceService.readString(profileView.this,"mailid","NA");
        mailid.setText(mailv);

        String usernameV = sharedPreferenceService.readString(profileView.this,"username","NA");
        username.setText(usernameV);

        String nameV = sharedPreferenceService.readString(profileView.this,"name","NA");
        // A single space is what the login screen stores when first and last names are both empty,
        // so it is treated like a missing name.
        if(!nameV.equals("NA") && !nameV.equals(" "))
        {
            name.setText(nameV);
        }
        String dobV = sharedPreferenceService.readString(profileView.this,"dob","NA");
        // The text "null" is skipped as well as the default, so either leaves the field blank.
        if(!dobV.equals("NA") && !dobV.equals("null"))
        {
            dob.setText(dobV);
        }
        String genderV = sharedPreferenceService.readString(profileView.this,"gender","NA");
        // Codes M, F and O map to words; any other value, including the "NA" default, blanks the
        // field.
        switch (genderV)
        {
            case "M" : gender.setText("Male");
                break;
            case "F": gender.setText("Female");
                break;
            case "O": gender.setText("Others");
                break;
            default:
                gender.setText("");
        }
        String phnumberV = sharedPreferenceService.readString(profileView.this,"phonenumber","NA");
        if(!phnumberV.equals("NA") && !phnumberV.equals("null"))
        {
            phonenumber.setText(phnumberV);
        }



        // The user name sent is the one read when the screen opened, not the editable field's
        // current text.
        logoutButton.setOnClickListener(v->{
            JSONObject jsonObject = new JSONObject();
            JSONObject requester = new JSONObject();
            try
            {
                requester.put("from","connact_anduino_app");
                requester.put("uniqueID","CA1");
                jsonObject.put("requester",requester);


                JSONObject system = new JSONObject();
                system.put("for","RC1A");
                system.put("route","ACCOUNT");
                system.put("do","LOGOUT");

                jsonObject.put("system",system);

                JSONObject data = new JSONObject();
                data.put("userName",usernameV);

                jsonObject.put("data",data);

                jsonObject.put("return",new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set before the task starts, as in the login screen; it replaces any payload another
            // screen left in the shared field.
            constant.jsonObject = jsonObject;
            loader.load(profileView.this,getString(R.string.please_wait));

            constant constant = new constant();
            String url = constant.getaccountActivity_url();

            fetchAsyncData = new fetchAsyncData(response -> {
                loader.cancel_loader();
                getJsonData.set_json(response);
                String message = getJsonData.get_response_data("message");
                toastView.toastView(profileView.this,message);

                String status = getJsonData.get_response_data("status");
                // Only "true" clears the cached account, updates the login display and reopens the
                // login screen. "false" adds a second toast after the server's message, and any
                // other status shows only that message.
                if(status.equals("true"))
                {

                    sharedPreferenceService.clearAccountPreference(profileView.this);

                    login_event loginEvent = new login_event();
                    loginEvent.setloginDisplay(profileView.this);
                    //move to another page
                    startActivity(new Intent("login_account_activity"));
                    finish();
                }
                else if(status.equals("false"))
                {
                    //error while logout
                    toastView.toastView(profileView.this,getString(R.string.unable_to_logout));
                }
            });

            // A new task is built per click since an AsyncTask runs only once; the thread pool
            // lets it run alongside other tasks instead of queuing on the default serial executor.
            fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
        });
    }
}
