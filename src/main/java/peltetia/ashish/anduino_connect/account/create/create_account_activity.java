/*
 * Collects a new account's details over three steps of one layout, checks them with the server,
 * and then submits the account. Step one holds names, email and username; step two holds the two
 * password fields; step three holds country, phone, date of birth and gender. onClick validates
 * each step and swaps which views are visible. The username check's callback calls checkMailID,
 * and the two share the nextView flag that decides whether step two opens. The create button may
 * check the phone number, asks for consent, runs an IP lookup, and then create_account posts
 * everything, stores the credentials and opens verification.
 */
package peltetia.ashish.anduino_connect.account.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import peltetia.ashish.anduino_connect.Loader.loader;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.account.login.login_account_activity;
import peltetia.ashish.anduino_connect.account.verify.verify_account_activity;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.toast.toast_view;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the country and gender fields and all five buttons. The dob
 * field uses its own lambda instead.
 */
public class create_account_activity extends Activity implements View.OnClickListener{
    EditText first_name,last_name,user_name,email,pass,pass2,country,ph,dob,gender;
    Button  next_button1,next_button2,prev_button1,prev_button2,create_button;
    TextInputLayout first_name_lay,last_name_lay,user_name_lay,email_lay,pass_lay,pass2_lay,country_lay,ph_lay,dob_lay,gender_lay;
    /**
     * The create button is handled only while this is 0.
     */
    int wait = 0;
    /**
     * Holds the last chosen date and seeds the date picker with it. The month is 0-based as in
     * DatePickerDialog, so the starting values mean 1 January 1998.
     */
    private int year = 1998;
    private int month = 0;
    private int day = 1;
    int mailCheck = 0;
    /**
     * Shared by the username and mail-ID callbacks. Either check clears it when its value is
     * taken, and step two is shown only if it is still true after the mail-ID check.
     */
    boolean nextView = true;
    shared_preference_service sharedPreferenceService;
    get_json_data getJsonData;
    loader loader;
    toast_view toastView;
    fetchAsyncData fetchAsyncData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_create_view);
        next_button1 = (Button)findViewById(R.id.create_next_button1);
        next_button2 = (Button)findViewById(R.id.create_next_button2);
        prev_button1 = (Button)findViewById(R.id.create_prev_button1);
        prev_button2 = (Button)findViewById(R.id.create_prev_button2);
        create_button = (Button)findViewById(R.id.account_create);
        first_name =(EditText)findViewById(R.id.first_name);
        last_name =(EditText)findViewById(R.id.last_name);
        user_name =(EditText)findViewById(R.id.user_name);
        email =(EditText)findViewById(R.id.email);
        pass =(EditText)findViewById(R.id.pass);
        pass2 =(EditText)findViewById(R.id.pass2);
        country =(EditText)findViewById(R.id.country);
        ph =(EditText)findViewById(R.id.ph);
        dob =(EditText)findViewById(R.id.dob);
        // Each tap builds a fresh picker seeded from year, month and day, so reopening it starts
        // at the previously picked date.
        dob.setOnClickListener(v -> {
            DatePickerDialog datePickerDialog =new DatePickerDialog(this,
                    myDateListener, year, month, day);
            datePickerDialog.show();
        });
        gender =(EditText)findViewById(R.id.gender);
        first_name_lay =(TextInputLayout) findViewById(R.id.first_name_lay);
        last_name_lay =(TextInputLayout) findViewById(R.id.last_name_lay);
        user_name_lay =(TextInputLayout) findViewById(R.id.user_name_lay);
        email_lay =(TextInputLayout) findViewById(R.id.email_lay);
        pass_lay =(TextInputLayout) findViewById(R.id.pass_lay);
        pass2_lay =(TextInputLayout) findViewById(R.id.pass2_lay);
        country_lay =(TextInputLayout) findViewById(R.id.country_lay);
        ph_lay =(TextInputLayout) findViewById(R.id.ph_lay);
        dob_lay =(TextInputLayout) findViewById(R.id.dob_lay);
        gender_lay =(TextInputLayout) findViewById(R.id.gender_lay);
        // Shows only step one at start: the name, email and username fields plus next_button1.
        // Every other field and button is hidden.
        first_name_lay.setVisibility(View.VISIBLE);
        last_name_lay.setVisibility(View.VISIBLE);
        email_lay.setVisibility(View.VISIBLE);
        user_name_lay.setVisibility(View.VISIBLE);
        next_button1.setVisibility(View.VISIBLE);
        pass_lay.setVisibility(View.GONE);
        pass2_lay.setVisibility(View.GONE);
        prev_button1.setVisibility(View.GONE);
        next_button2.setVisibility(View.GONE);
        country_lay.setVisibility(View.GONE);
        ph_lay.setVisibility(View.GONE);
        dob_lay.setVisibility(View.GONE);
        gender_lay.setVisibility(View.GONE);
        prev_button2.setVisibility(View.GONE);
        create_button.setVisibility(View.GONE);
        // Tapping these two fields opens choice dialogs in onClick, which write the chosen item
        // back into the field.
        country.setOnClickListener(this);
        gender.setOnClickListener(this);
        next_button1.setOnClickListener(this);
        next_button2.setOnClickListener(this);
        prev_button1.setOnClickListener(this);
        prev_button2.setOnClickListener(this);
        create_button.setOnClickListener(this);
        // The helper instances below are shared by every request callback in this class.
        loader = new loader();
        toastView = new toast_view();
        getJsonData = new get_json_data();
        sharedPreferenceService = new shared_preference_service();

    }

    @Override
    public void onClick(View v) {
        // Branches are matched by view id, and the first match wins.
        if (country.getId() == v.getId()){
            // The choices come from the country string-array resource. The index passed to the
            // callback picks the item whose text is written into the field.
            final CharSequence[] item = getResources().getStringArray(R.array.country);
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle("Country");
            builder.setItems(item, (dialog, which) -> country.setText(item[which]));
            builder.show();
        }
        else if (gender.getId() == v.getId()){
            final CharSequence[] item = {"Male","Female","Other"};
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle("Gender");
            builder.setItems(item, (dialog, which) -> gender.setText(item[which]));
            builder.show();
        }
        else if (v.getId() == create_button.getId() && wait == 0){
            // Only the step-three fields are checked here, and phone is not among them. An empty
            // phone number skips the availability check and goes straight to the consent dialog.
            if (country.getText().toString().equals("") || dob.getText().toString().equals("") || gender.getText().toString().equals("")){
                toastView.toastView(this,getString(R.string.marked_feild_cannot_be_blank));
            }
            else {
                // A non-blank phone number is first checked with the server. Only a result that
                // does not report it as taken leads on to the consent dialog.
                if (!ph.getText().toString().equals("")){
                    JSONObject jsonObject = new JSONObject();
                    JSONObject requester = new JSONObject();
                    String url ="";
                    try {
                        requester.put("from", "connact_anduino_app");
                        requester.put("uniqueID", "CA1");
                        jsonObject.put("requester",requester);
                        JSONObject system = new JSONObject();
                        system.put("for","RC1A");
                        system.put("route","ACCOUNT");
                        system.put("do","CHECKNUMBER");
                        jsonObject.put("system",system);
                        JSONObject data = new JSONObject();
                        data.put("phNumber",ph.getText().toString());
                        jsonObject.put("data",data);
                        JSONObject returnJson = new JSONObject();
                        jsonObject.put("return",returnJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The request body is handed over through the static constant.jsonObject, not
                    // as an argument to the task. Each new request overwrites it, so it must be
                    // set before the task is started.
                    constant.jsonObject = jsonObject;
                    url = new constant().getaccountActivity_url();
                    loader.load(this,getString(R.string.please_wait));
                    // The loader is closed first so it never stays up after the reply. A status of
                    // "true" means the number is taken, which ends the flow with a toast.
                    new fetchAsyncData(output -> {
                        loader.cancel_loader();
                        getJsonData.set_json(output);
                        if (getJsonData.get_response_data("status").equals("true")){
                            toastView.toastView(this,"Phone number not available");
                        }
                        else {
                            // Sign Up in this dialog starts the IP lookup, whose raw reply becomes
                            // the "info" field of the account request.
                            AlertDialog alert = new AlertDialog.Builder(this)
                                    .setMessage("By clicking Sign Up, you agree to the terms and conditions.")
                                    .setNeutralButton(getString(R.string.sign_up),(dialog, which) -> {
                                        // The loader stays up through the IP lookup and the
                                        // account request, and is closed in the matching callback.
                                        loader.load(this,getString(R.string.please_wait));
                                        fetchAsyncData =new fetchAsyncData(output1 -> {
                                            getJsonData.set_json(output1);
                                            String error = getJsonData.get_response_data("error");
                                            // "false" or "NA" in the lookup reply goes on to
                                            // create_account without closing the loader, because
                                            // create_account's callback closes it. "true" closes
                                            // the loader and shows the server message. Any other
                                            // value only closes the loader.
                                            switch (error) {
                                                case "false":
                                                case "NA":
                                                    create_account(output1);
                                                    break;
                                                case "true":
                                                    loader.cancel_loader();
                                                    String message = getJsonData.get_response_data("message");
                                                    toastView.toastView(this,message);
                                                    break;
                                                default:
                                                    loader.cancel_loader();
                                            }
                                        });
                                        // The lookup URL comes from the anduino.ipinfo system
                                        // property when it is set, otherwise from the default
                                        // public endpoint, and is fetched with GET.
                                        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,System.getProperty("anduino.ipinfo","http://ip-api.com/json"),"GET");
                                    })
                                    .setCancelable(true)
                                    .create();
                            // The phone check returns asynchronously, and by then the activity may
                            // be closing. The dialog is shown only if it is not.
                            if (!isFinishing()) {
                                alert.show();
                            }
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
                }
                else {
                    // Same consent, IP lookup and create chain as above, used when no phone number
                    // was given.
                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setMessage("By clicking Sign Up, you agree to the terms and conditions.")
                            .setNeutralButton(getString(R.string.sign_up),(dialog, which) -> {
                                loader.load(this,getString(R.string.please_wait));
                                fetchAsyncData =new fetchAsyncData(output1 -> {
                                    getJsonData.set_json(output1);
                                    String error = getJsonData.get_response_data("error");
                                    switch (error) {
                                        case "false":
                                        case "NA":
                                            create_account(output1);
                                            break;
                                        case "true":
                                            loader.cancel_loader();
                                            String message = getJsonData.get_response_data("message");
                                            toastView.toastView(this,message);
                                            break;
                                        default:
                                            loader.cancel_loader();
                                    }
                                });
                                fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,System.getProperty("anduino.ipinfo","http://ip-api.com/json"),"GET");
                            })
                            .setCancelable(true)
                            .create();
                    if (!isFinishing()) {
                        alert.show();
                    }

                }
            }
        }
        else if (v.getId() == prev_button1.getId()){
            first_name_lay.setVisibility(View.VISIBLE);
            last_name_lay.setVisibility(View.VISIBLE);
            email_lay.setVisibility(View.VISIBLE);
            user_name_lay.setVisibility(View.VISIBLE);
            next_button1.setVisibility(View.VISIBLE);
            pass_lay.setVisibility(View.GONE);
            pass2_lay.setVisibility(View.GONE);
            next_button2.setVisibility(View.GONE);
            prev_button1.setVisibility(View.GONE);
            country_lay.setVisibility(View.GONE);
            ph_lay.setVisibility(View.GONE);
            dob_lay.setVisibility(View.GONE);
            gender_lay.setVisibility(View.GONE);
            prev_button2.setVisibility(View.GONE);
            create_button.setVisibility(View.GONE);
        }
        else if (v.getId() == prev_button2.getId()){
            first_name_lay.setVisibility(View.GONE);
            last_name_lay.setVisibility(View.GONE);
            email_lay.setVisibility(View.GONE);
            user_name_lay.setVisibility(View.GONE);
            next_button1.setVisibility(View.GONE);
            pass_lay.setVisibility(View.VISIBLE);
            pass2_lay.setVisibility(View.VISIBLE);
            next_button2.setVisibility(View.VISIBLE);
            prev_button1.setVisibility(View.VISIBLE);
            country_lay.setVisibility(View.GONE);
            ph_lay.setVisibility(View.GONE);
            dob_lay.setVisibility(View.GONE);
            gender_lay.setVisibility(View.GONE);
            prev_button2.setVisibility(View.GONE);
            create_button.setVisibility(View.GONE);
        }
        else if (v.getId() == next_button1.getId()){
            // Username, first name and email are required, while last name may be blank.
            if(user_name.getText().toString().equals("") ||  first_name.getText().toString().equals("") || email.getText().toString().equals("")){
                toastView.toastView(this,getString(R.string.marked_feild_cannot_be_blank));
            }
            else {
                // The username length must be exactly 15. For example, 14 or 16 characters shows
                // the toast below and sends no request.
                if (user_name.getText().length() == 15){
                    // Reset before the checks so that a taken value from an earlier attempt does
                    // not block this one.
                    nextView = true;
                    mailCheck =0;
                    JSONObject jsonObject = new JSONObject();
                    JSONObject requester = new JSONObject();
                    String url ="";
                    try {
                        requester.put("from", "connact_anduino_app");
                        requester.put("uniqueID", "CA1");
                        jsonObject.put("requester",requester);
                        JSONObject system = new JSONObject();
                        system.put("for","RC1A");
                        system.put("route","ACCOUNT");
                        system.put("do","CHECKUSERNAME");
                        jsonObject.put("system",system);
                        JSONObject data = new JSONObject();
                        data.put("userName",user_name.getText().toString());
                        jsonObject.put("data",data);
                        JSONObject returnJson = new JSONObject();
                        jsonObject.put("return",returnJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    constant.jsonObject = jsonObject;
                    loader.load(this,getString(R.string.please_wait));
                    url = new constant().getaccountActivity_url();
                    // Username check first, then the mail ID check decides whether to move on
                    fetchAsyncData=new fetchAsyncData(output -> {
                        loader.cancel_loader();
                        getJsonData.set_json(output);
                        // A taken username clears nextView but does not stop the chain. The
                        // mail-ID check still runs, so both "not available" toasts can appear.
                        if (getJsonData.get_response_data("status").equals("true")){
                            toastView.toastView(this,"Username not available");
                            nextView = false;
                        }
                        // Called inside the callback so the mail-ID check starts only after the
                        // username result has set nextView.
                        checkMailID();
                    });
                    fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
                }
                else {
                    toastView.toastView(this,"User name should be of 15 characters");
                }
            }
        }
        else if (v.getId() == next_button2.getId()){
            // Step-two validation: both fields are non-blank, the password has at least 8
            // characters, and the two entries are equal.
            if (pass2.getText().toString().equals("") || pass.getText().toString().equals("")){
                toastView.toastView(this,"Password cannot be blank");
            }
            else {
               // Length is counted in chars. For example, "abcdefg" (7) fails, and "abcdefgh" (8)
               // passes on to the match check.
               if (pass.getText().toString().length()>=8){
                   if (pass2.getText().toString().equals(pass.getText().toString())){
                       first_name_lay.setVisibility(View.GONE);
                       last_name_lay.setVisibility(View.GONE);
                       email_lay.setVisibility(View.GONE);
                       user_name_lay.setVisibility(View.GONE);
                       next_button1.setVisibility(View.GONE);
                       pass_lay.setVisibility(View.GONE);
                       pass2_lay.setVisibility(View.GONE);
                       next_button2.setVisibility(View.GONE);
                       prev_button1.setVisibility(View.GONE);
                       country_lay.setVisibility(View.VISIBLE);
                       ph_lay.setVisibility(View.VISIBLE);
                       dob_lay.setVisibility(View.VISIBLE);
                       gender_lay.setVisibility(View.VISIBLE);
                       prev_button2.setVisibility(View.VISIBLE);
                       create_button.setVisibility(View.VISIBLE);
                   }
                   else {
                       toastView.toastView(this,"Password and confirm password does not match");
                   }
               }
               else {
                   toastView.toastView(this,"Password should be minimum 8 character");
               }

            }
        }
    }

    /**
     * Builds the full account request from every form field plus the raw IP-lookup reply passed in
     * as output1, then posts it. It is reached only from the consent flow, with the loader still
     * showing.
     */
    private void create_account(String output1) {
        JSONObject jsonObject = new JSONObject();
        JSONObject requester = new JSONObject();
        String url ="";
        try {
            requester.put("from", "connact_anduino_app");
            requester.put("uniqueID", "CA1");
            jsonObject.put("requester",requester);
            JSONObject system = new JSONObject();
            system.put("for","RC1A");
            system.put("route","ACCOUNT");
            system.put("do","CHECKUSERNAME");
            jsonObject.put("system",system);
            JSONObject data = new JSONObject();
            data.put("requestType","create_account");
            data.put("userName",user_name.getText().toString());
            data.put("mailId",email.getText().toString());
            data.put("firstName",first_name.getText().toString());
            data.put("lastName",last_name.getText().toString());
            data.put("password",pass.getText().toString());
            data.put("country",country.getText().toString());
            data.put("phoneNumber",ph.getText().toString());
            data.put("dob",dob.getText().toString());
            data.put("appID","1");
            data.put("gender",gender.getText().toString());
            // Raw response of the IP lookup
            data.put("info",output1);
            jsonObject.put("data",data);
            JSONObject returnJson = new JSONObject();
            jsonObject.put("return",returnJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        constant.jsonObject = jsonObject;
        url = new constant().getaccountActivity_url();
        // Closes the loader that was opened when Sign Up was pressed, then branches on the reply's
        // "error" value.
        fetchAsyncData=new fetchAsyncData(output -> {
            loader.cancel_loader();
            getJsonData.set_json(output);
            String error = getJsonData.get_response_data("error");
            if (error.equals("false")) {
                String message = getJsonData.get_response_data("message");
                toastView.toastView(this,message);
                // Saves the mail ID, the username, the value login_account_activity.md5 returns
                // for the password, and three status flags set to "A". Only then does it open
                // verify_account_activity, and finish removes this screen from the back stack.
                sharedPreferenceService.writeString(this,"mailid",email.getText().toString());
                sharedPreferenceService.writeString(this,"username",user_name.getText().toString());
                sharedPreferenceService.writeString(this,"password",login_account_activity.md5(pass.getText().toString()));
                sharedPreferenceService.writeString(this,"accountstatus","A");
                sharedPreferenceService.writeString(this,"accountactivity","A");
                sharedPreferenceService.writeString(this,"mailidstatus","A");
                startActivity(new Intent(this, verify_account_activity.class));
                finish();
            } else if (error.equals("true")) {
                String message = getJsonData.get_response_data("message");
                toastView.toastView(this,message);
            }
        });
        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
    }

    /**
     * Posts a mail-ID availability check and, unless a check has cleared nextView, switches the
     * screen from step one to step two. Its only caller is the username-check callback.
     */
    private void checkMailID() {
        JSONObject jsonObject = new JSONObject();
        JSONObject requester = new JSONObject();
        String url ="";
        try {
            requester.put("from", "connact_anduino_app");
            requester.put("uniqueID", "CA1");
            jsonObject.put("requester",requester);
            JSONObject system = new JSONObject();
            system.put("for","RC1A");
            system.put("route","ACCOUNT");
            system.put("do","CHECKMAILID");
            jsonObject.put("system",system);
            JSONObject data = new JSONObject();
            data.put("mailID",email.getText().toString());
            jsonObject.put("data",data);
            JSONObject returnJson = new JSONObject();
            jsonObject.put("return",returnJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        constant.jsonObject = jsonObject;
        url = new constant().getaccountActivity_url();
        // The username callback already closed the loader, so it is shown again for this second
        // request.
        loader.load(this,getString(R.string.please_wait));
        new fetchAsyncData(output -> {
            loader.cancel_loader();
            getJsonData.set_json(output);
            // As with the username check, "true" means the mail ID is taken.
            if (getJsonData.get_response_data("status").equals("true")){
                toastView.toastView(this,"Mail-ID not available");
                nextView = false;
            }
            // Step two appears only when neither the username nor the mail-ID reply cleared the
            // flag.
            if (nextView){
                first_name_lay.setVisibility(View.GONE);
                last_name_lay.setVisibility(View.GONE);
                email_lay.setVisibility(View.GONE);
                user_name_lay.setVisibility(View.GONE);
                next_button1.setVisibility(View.GONE);
                pass_lay.setVisibility(View.VISIBLE);
                pass2_lay.setVisibility(View.VISIBLE);
                next_button2.setVisibility(View.VISIBLE);
                prev_button1.setVisibility(View.VISIBLE);
                country_lay.setVisibility(View.GONE);
                ph_lay.setVisibility(View.GONE);
                dob_lay.setVisibility(View.GONE);
                gender_lay.setVisibility(View.GONE);
                prev_button2.setVisibility(View.GONE);
                create_button.setVisibility(View.GONE);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,"POST");
    }

    /**
     * Records the picked date so the next picker opens on it, and writes it into the dob field as
     * day/month/year.
     */
    DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int selectedYear, int selectedMonth, int selectedDay) {
                    year = selectedYear;
                    month = selectedMonth;
                    day = selectedDay;
                    // The month is shifted from 0-based to 1-based for display. For example,
                    // picking 5 March 2000 gives day 5, month 2 and year 2000, shown as
                    // "5/3/2000".
                    dob.setText( new StringBuilder().append(selectedDay).append("/").append(selectedMonth + 1).append("/").append(selectedYear));

                }
            };
}
