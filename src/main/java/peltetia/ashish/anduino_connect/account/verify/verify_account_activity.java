/*
 * Handles email verification: on opening it asks the service to send a code to the stored mail
 * address, then lets the user submit that code, request it again or sign out. All requests go to
 * the same account URL. Each one places a JSON payload in the static constant.jsonObject and
 * starts a new fetchAsyncData task whose callback reads the reply through get_json_data. Sending
 * and submitting only work when the login screen has stored mailid, username, password and
 * accountstatus; logout is wired in every case.
 */
package peltetia.ashish.anduino_connect.account.verify;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class verify_account_activity extends Activity {


    TextView t1;
    EditText e1;
    Button b1,button_resend_code,button_logout;

    fetchAsyncData fetchAsyncData;
    shared_preference_service sharedPreferenceService;
    loader loader;
    get_json_data getJsonData;
    toast_view toastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_verify_view);

        t1 = findViewById(R.id.acc_mail_id);
        e1 = findViewById(R.id.code);
        b1 = findViewById(R.id.verify);
        button_resend_code = findViewById(R.id.resend_code);
        button_logout = findViewById(R.id.logout_verify_code);

        sharedPreferenceService = new shared_preference_service();
        loader = new loader();
        getJsonData = new get_json_data();
        toastView = new toast_view();

        // One URL serves all four requests; they differ only in the payload set into
        // constant.jsonObject before each task starts.
        constant constant = new constant();
        String url = constant.getaccountActivity_url();

        // Reading with the sentinel "Invalid Id" lets one comparison per key detect a missing
        // value; the mail view shows the sentinel as text when no address is stored.
        String mailid = sharedPreferenceService.readString(verify_account_activity.this,"mailid","Invalid Id");
        String username = sharedPreferenceService.readString(verify_account_activity.this,"username","Invalid Id");
        String password = sharedPreferenceService.readString(verify_account_activity.this,"password","Invalid Id");
        String accountstatus = sharedPreferenceService.readString(verify_account_activity.this,"accountstatus","Invalid Id");

        t1.setText(mailid);

        // If any of the four keys is missing, verify and resend are disabled and no code is
        // requested. Logout below is still attached and sends the username as read, which may be
        // the sentinel.
        if(mailid.equals("Invalid Id") || username.equals("Invalid Id") || password.equals("Invalid Id") || accountstatus.equals("Invalid Id"))
        {
            b1.setEnabled(false);
            button_resend_code.setEnabled(false);
        }
        else {

            // The code is requested as soon as the screen is created, with no click, so each new
            // instance of this activity sends one mail request.
            JSONObject jsonObject = new JSONObject();
            JSONObject requester = new JSONObject();
            try {
                requester.put("from","connact_anduino_app");
                requester.put("uniqueID","CA1");
                jsonObject.put("requester",requester);


                JSONObject system = new JSONObject();
                system.put("for","RC1A");
                system.put("route","ACCOUNTOPERATION");
                system.put("do","SENDMAILOTP");
                jsonObject.put("system",system);


                JSONObject data = new JSONObject();
                // The mail address, not the user name, goes in userID for this request.
                data.put("userID",mailid);
                data.put("verifyType","mailID");

                jsonObject.put("data",data);
                jsonObject.put("return",new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            constant.jsonObject = jsonObject;

            loader.load(verify_account_activity.this,getString(R.string.please_wait));



            fetchAsyncData = new fetchAsyncData(response -> {
                loader.cancel_loader();
                getJsonData.set_json(response);
                String message = getJsonData.get_response_data("message");
                toastView.toastView(verify_account_activity.this,message);

                // The same reply as the resend button's: only an unknown account drops the stored one
                String error = getJsonData.get_response_data("error");
                // Both conditions must hold; any other failure only shows the message and leaves
                // the stored account and this screen in place.
                if(error.equals("true") && message.equals("Account error"))
                {

                    // Clearing, updating the login display and reopening the login screen matches
                    // the logout success path below.
                    sharedPreferenceService.clearAccountPreference(verify_account_activity.this);

                    login_event loginEvent = new login_event();
                    loginEvent.setloginDisplay(verify_account_activity.this);
                    //move to another page
                    startActivity(new Intent("login_account_activity"));
                    finish();
                }
            });

            // The thread pool keeps this request from waiting behind other AsyncTasks.
            fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");


            // The verify request is a flat object with requestType, verifyCode, userName and
            // mailId instead of the requester/system/data layout of the other three, yet it goes
            // to the same URL.
            b1.setOnClickListener(v -> {

                JSONObject jsonObject1 = new JSONObject();
                try {
                    jsonObject1.put("requestType","verify_account");
                    // The code is sent exactly as typed; an empty field still sends a request.
                    jsonObject1.put("verifyCode",e1.getText().toString());
                    jsonObject1.put("userName",username);
                    jsonObject1.put("mailId",mailid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                constant.jsonObject = jsonObject1;
                loader.load(verify_account_activity.this,getString(R.string.please_wait));
                fetchAsyncData = new fetchAsyncData(response -> {
                    loader.cancel_loader();
                    getJsonData.set_json(response);
                    String message = getJsonData.get_response_data("message");
                    toastView.toastView(verify_account_activity.this,message);
                    String error = getJsonData.get_response_data("error");
                    // Success is read from error being "false", not from status. Any other reply
                    // only shows the message so the user can try again. With accountstatus then
                    // "V", the login screen's startup check, which looks for "A", no longer sends
                    // the user back here.
                    if(error.equals("false"))
                    {
                        sharedPreferenceService.writeString(verify_account_activity.this,"accountstatus","V");

                       login_event loginEvent = new login_event();
                       loginEvent.login(verify_account_activity.this);
                       finish();

                    }
                });

                fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
            });

            // Resends the same SENDMAILOTP payload as on opening. On the account error it clears
            // the stored account and finishes, but unlike the request on opening it starts no
            // login screen.
            button_resend_code.setOnClickListener(v-> {
                JSONObject jsonObject2 = new JSONObject();
                JSONObject requester1 = new JSONObject();

                try {

                    requester1.put("from","connact_anduino_app");
                    requester1.put("uniqueID","CA1");
                    jsonObject2.put("requester",requester1);
                    JSONObject system1 = new JSONObject();
                    system1.put("for","RC1A");
                    system1.put("route","ACCOUNTOPERATION");
                    system1.put("do","SENDMAILOTP");
                    jsonObject2.put("system",system1);
                    JSONObject data1 = new JSONObject();

                    data1.put("userID",mailid);
                    data1.put("verifyType","mailID");
                    jsonObject2.put("data",data1);
                    jsonObject2.put("return",new JSONObject());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                constant.jsonObject = jsonObject2;
                loader.load(verify_account_activity.this,getString(R.string.please_wait));

                fetchAsyncData = new fetchAsyncData(response -> {
                    loader.cancel_loader();
                    getJsonData.set_json(response);
                    String m = getJsonData.get_response_data("message");
                    toastView.toastView(verify_account_activity.this,m);

                    String errors = getJsonData.get_response_data("error");
                    if(errors.equals("true") && m.equals("Account error"))
                    {
                        sharedPreferenceService.clearAccountPreference(verify_account_activity.this);
                        finish();
                    }
                });

                fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
            });
        }

        // Same LOGOUT request and reply handling as profileView, sending the user name read from
        // preferences when the screen opened.
        button_logout.setOnClickListener(v->{
            JSONObject jsonObject1 = new JSONObject();
            JSONObject requester = new JSONObject();
            try
            {
                requester.put("from","connact_anduino_app");
                requester.put("uniqueID","CA1");
                jsonObject1.put("requester",requester);


                JSONObject system = new JSONObject();
                system.put("for","RC1A");
                system.put("route","ACCOUNT");
                system.put("do","LOGOUT");

                jsonObject1.put("system",system);

                JSONObject data = new JSONObject();
                data.put("userName",username);

                jsonObject1.put("data",data);

                jsonObject1.put("return",new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            constant.jsonObject = jsonObject1;
            loader.load(verify_account_activity.this,getString(R.string.please_wait));

            // A new task is built each time since an AsyncTask can be executed only once; the
            // field keeps only the latest one.
            fetchAsyncData = new fetchAsyncData(response -> {
                loader.cancel_loader();
                getJsonData.set_json(response);
                String message = getJsonData.get_response_data("message");
                toastView.toastView(verify_account_activity.this,message);

                String status = getJsonData.get_response_data("status");
                if(status.equals("true"))
                {

                    sharedPreferenceService.clearAccountPreference(verify_account_activity.this);

                    login_event loginEvent = new login_event();
                    loginEvent.setloginDisplay(verify_account_activity.this);
                    //move to another page
                    startActivity(new Intent("login_account_activity"));
                    finish();
                }
                else if(status.equals("false"))
                {
                    //error while logout
                    toastView.toastView(verify_account_activity.this,getString(R.string.unable_to_logout));
                }
            });

            fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
        });

    }
}
