/*
 * Signs a user in against the account service and caches the returned profile locally, or skips
 * this screen when a signed-in profile is already cached. onCreate wires three click handlers,
 * then checks stored preferences and leaves for the verify or profile screen when they show an
 * account. The login handler hashes the password with md5 and builds a nested JSON request. It
 * puts the request in the static constant.jsonObject and starts a fetchAsyncData task with the
 * account URL. The task's callback reads the reply through get_json_data and writes each profile
 * field to shared_preference_service before finishing.
 */
package peltetia.ashish.anduino_connect.account.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class login_account_activity extends Activity {

    Button b1;
    TextView text1,text2;
    EditText t1,t2;

    fetchAsyncData fetchAsyncData;
    get_json_data getJsonData;
    shared_preference_service sharedPreferenceService;
    loader loader;
    toast_view toastView;
    /**
     * Keeps the hash from the last click so the reply callback stores exactly the value that was
     * sent, not a rehash of the field.
     */
    String passwordHash = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login_view);


        b1 = findViewById(R.id.login_button);
        text1 = findViewById(R.id.create_account);
        text2 = findViewById(R.id.forgot_password);
        t1 = findViewById(R.id.login_id);
        t2 = findViewById(R.id.login_password);

        sharedPreferenceService = new shared_preference_service();
        loader = new loader();
        getJsonData = new get_json_data();
        toastView = new toast_view();



        b1.setOnClickListener(v -> {
            // Only the 32-character hex digest from md5 goes into the request; the user name is
            // sent as typed.
            passwordHash = md5(t2.getText().toString());

            JSONObject jsonObject = new JSONObject();
            JSONObject requester = new JSONObject();

            // A JSONException is only logged, so the request still goes out with the keys added
            // before it.
            try {
                requester.put("from","connact_anduino_app");
                requester.put("uniqueID","CA1");
                jsonObject.put("requester",requester);

                JSONObject system = new JSONObject();
                system.put("for","RC1A");
                system.put("route","ACCOUNT");
                system.put("do","LOGIN");
                jsonObject.put("system",system);

                JSONObject data = new JSONObject();
                data.put("userName",t1.getText().toString());
                data.put("password",passwordHash);

                jsonObject.put("data",data);

                JSONObject returnObject = new JSONObject();
                returnObject.put("profile","L1");
                jsonObject.put("return",returnObject);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The payload is passed through the static constant.jsonObject rather than through the
            // task, so it has to be set before the task starts at the end of this handler.
            constant.jsonObject = jsonObject;

            loader.load(login_account_activity.this,getString(R.string.please_wait));

            // This local shadows the constant class for the rest of the handler, including inside
            // the callback.
            constant constant = new constant();
            String url = constant.getaccountActivity_url();

            // A fresh task is built per click because an AsyncTask instance can be executed only
            // once; the callback cancels the loader shown above as its first step.
            this.fetchAsyncData = new fetchAsyncData(response -> {
                loader.cancel_loader();
                getJsonData.set_json(response);
                String message = getJsonData.get_response_data("message");
                toastView.toastView(login_account_activity.this,message);
                String status = getJsonData.get_response_data("status");

                // The server message is shown for every reply; only a status of exactly "true"
                // reads and stores the profile.
                if(status.equals("true"))
                {
                    JSONObject data = (JSONObject) getJsonData.get_json_object_data("data");
                    // If the profile object or any key this block reads is missing, the exception
                    // skips the rest of the block, both early returns included, and storing
                    // continues below.
                    try {
                        String accountstatus = data.getJSONObject("profile").getString("status");
                        Log.d("a123",accountstatus);
                        sharedPreferenceService.writeString(login_account_activity.this,"accountstatus",accountstatus);
                        // Any status other than "A" clears the stored account and returns from the
                        // callback, so no field below is stored and the login flag stays unset;
                        // systemStatus gets the same test.
                        if(!accountstatus.equals("A"))
                        {
                            sharedPreferenceService.clearAccountPreference(login_account_activity.this);
                            finish();
                            return;
                        }
                        else
                        {
                            String systemstatus = data.getJSONObject("profile").getString("systemStatus");
                            sharedPreferenceService.writeString(login_account_activity.this,"accountactivity",systemstatus);
                            if(!systemstatus.equals("A"))
                            {
                                sharedPreferenceService.clearAccountPreference(this);
                                finish();
                                return;
                            }
                            else
                            {
                                String mailstatus = data.getJSONObject("profile").getString("mailIDStatus");
                                sharedPreferenceService.writeString(login_account_activity.this,"mailidstatus",mailstatus);
                                // "U" opens the verify screen without returning, so the fields
                                // below are still stored and this screen still finishes; they
                                // include mailid, username and password, which
                                // verify_account_activity reads.
                                if(mailstatus.equals("U"))
                                {
                                    //move to mail activation screen
                                    startActivity(new Intent("verify_account_activity"));
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }



                    // Each field has its own try, so a missing key skips only that field and
                    // leaves any value already stored under its key.
                    try {
                        String mailid = data.getJSONObject("profile").getString("mailID");
                        sharedPreferenceService.writeString(login_account_activity.this,"mailid",mailid);
                    } catch (JSONException e) {

                    }

                    // The hash is stored, not the typed text; verify_account_activity only checks
                    // that this key is present.
                    sharedPreferenceService.writeString(login_account_activity.this,"password",passwordHash);


                    try {
                        String fname = data.getJSONObject("profile").getString("firstName");
                        String lname = data.getJSONObject("profile").getString("lastName");
                        // Both names empty gives " ", the value profileView treats as no name.
                        String name = fname+" "+lname;
                        sharedPreferenceService.writeString(login_account_activity.this,"name",name);
                    } catch (JSONException e) {

                    }

                    try {
                        String username = data.getJSONObject("profile").getString("userName");
                        sharedPreferenceService.writeString(login_account_activity.this,"username",username);
                    } catch (JSONException e) {

                    }

                    try {
                        String gender = data.getJSONObject("profile").getString("gender");
                        sharedPreferenceService.writeString(login_account_activity.this,"gender",gender);
                    } catch (JSONException e) {

                    }
                    try {
                        String dob = data.getJSONObject("profile").getString("dob");
                        sharedPreferenceService.writeString(login_account_activity.this,"dob",dob);
                    } catch (JSONException e) {

                    }
                    try {
                        String phNumber = data.getJSONObject("profile").getString("phNumber");
                        sharedPreferenceService.writeString(login_account_activity.this,"phonenumber",phNumber);
                    } catch (JSONException e) {

                    }
                    try {
                        String sessionID = data.getJSONObject("sessionInfo").getString("sessionID");
                        // A sessionID of "NA" is ignored, keeping any earlier session_id;
                        // otherwise it also goes into constant.session_id.
                        if(!sessionID.equals("NA"))
                        {
                            sharedPreferenceService.writeString(login_account_activity.this,"session_id",sessionID);
                            constant.session_id = sessionID;
                        }
                    } catch (JSONException e) {
                    }
                    // Written last, so the flag is set only when neither status gate returned
                    // early.
                    sharedPreferenceService.writeString(login_account_activity.this,"login","Y");
                    login_event loginEvent = new login_event();
                    loginEvent.setloginDisplay(login_account_activity.this);
                    finish();
                }
            });
            fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
        });
        //link for forget password
        text2.setOnClickListener(v -> {
            // Opens a mail client through a mailto URI addressed to R.string.mail_id1, with the
            // app name on a second subject line and a template body asking for the registration
            // details.
            String mail = getString(R.string.mail_id1);
            String subject = getString(R.string.forgot_password);
            subject = subject+"\n"+getString(R.string.app_name);
            String body = "Mail id: \nName: \nDOB: \nPhone number: ";
            body = body + "\n\n\nNote: Please enter all the credentials as given during registration.";
            body = body + "\nThe sender mail id must match the mail id who's password you want to recover.";
            body = body + "\nIf wrong credentials are entered then no revert mail will be generated.";
            body = body + "\n\n\n\n";

            Uri uri = Uri.parse("mailto:"+mail+"?subject="+subject+"&body="+body);
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(it);
        });
        text1.setOnClickListener(v -> {
             startActivity(new Intent("create_account_activity"));
        });
        // Runs after the listeners are attached. Example: accountstatus "A" with mailidstatus "U"
        // goes to verification. "A" with any other mail status goes to profileView only when a
        // user name is stored. The "NA" defaults of a first launch keep the form up, and finish()
        // keeps this screen off the back stack.
        String accountstatus = sharedPreferenceService.readString(this,"accountstatus","NA");
        String mailstatus = sharedPreferenceService.readString(login_account_activity.this,"mailidstatus","NA");
        if(mailstatus.equals("U") && accountstatus.equals("A"))
        {
            startActivity(new Intent("verify_account_activity"));
            finish();
        }
        else if(accountstatus.equals("A"))
        {
            String username = sharedPreferenceService.readString(login_account_activity.this,"username","");
            if(username.length()!=0)
            {
                startActivity(new Intent("profileView"));
                finish();
            }
        }

    }


    /**
     * Returns the MD5 digest of s as lowercase hex, or "" if no MD5 provider exists.
     */
    public static String md5(final String s)
    {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF makes the byte 0..255, and the loop pads it to two digits:
                // byte -1 gives 255 and "ff", byte 10 gives "a" then "0a", so the 16 digest bytes
                // always yield 32 characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
