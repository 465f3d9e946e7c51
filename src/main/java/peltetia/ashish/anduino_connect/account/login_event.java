/*
 * Logs in with the credentials kept in shared preferences and copies the server's reply back into
 * them. login builds a four-part JSON request, places it in constant.jsonObject and starts
 * fetchAsyncData with a POST to the account URL. The callback reads status, then either stores
 * profile fields and the session id or handles the failure, and then calls setloginDisplayFirst.
 * Both display methods only read the stored preferences and write the navigation TextView and
 * ImageView held statically in Anduino_connect. setloginDisplay is the quiet variant, with no
 * toasts and a looser rule for the logged-in icon.
 */
package peltetia.ashish.anduino_connect.account;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.toast.toast_view;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * login event class
 */

public class login_event {

    /**
     * These helper fields are recreated by login and by each display method, so they carry no
     * state between calls.
     */
    private shared_preference_service sharedPreferenceService;
    private toast_view toastView;
    private get_json_data getJsonData;

    public void login(Context context) {

        sharedPreferenceService = new shared_preference_service();
        toastView = new toast_view();
        getJsonData = new get_json_data();

        // The "NA" defaults match what clearAccountPreference writes, so after a reset the check
        // before executeOnExecutor keeps the request from being sent.
        String user_name = sharedPreferenceService.readString(context, "username", "NA");
        String password = sharedPreferenceService.readString(context, "password", "NA");

        // The request carries four objects: requester and system hold fixed routing values with
        // route ACCOUNT and action LOGIN, data holds the credentials, and return holds the profile
        // value.
        JSONObject jsonObject = new JSONObject();          //json object


        JSONObject jsonObject_requester = new JSONObject();
        try {
            jsonObject_requester.put("from", "connact_anduino_app");
            jsonObject_requester.put("uniqueID", "CA1");
            jsonObject.put("requester", jsonObject_requester);

            JSONObject jsonObject_system = new JSONObject();
            jsonObject_system.put("for", "RC1A");
            jsonObject_system.put("route", "ACCOUNT");
            jsonObject_system.put("do", "LOGIN");
            jsonObject.put("system", jsonObject_system);

            JSONObject jsonObject_data = new JSONObject();

            jsonObject_data.put("userName", user_name);
            jsonObject_data.put("password", password);
            jsonObject.put("data", jsonObject_data);

            JSONObject jsonObject_return = new JSONObject();
            jsonObject_return.put("profile", "L1");

            jsonObject.put("return", jsonObject_return);

        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and the partly built object is still
            // used.
            e.printStackTrace();
        }

        // The body goes into the static constant.jsonObject before the task is created, while
        // executeOnExecutor receives only the URL and "POST"; a second login before the first runs
        // replaces the stored body.
        constant.jsonObject = jsonObject;
        constant constant_class = new constant();
        String accountActivity_url = constant_class.getaccountActivity_url();


        fetchAsyncData fetchAsyncData_object = new fetchAsyncData((s) -> {
            //json data collected
            getJsonData.set_json(s);
            // Only "true" and "false" are handled; any other status leaves every preference
            // untouched.
            String response = getJsonData.get_response_data("status");

            if (response.equals("true")) {                                  //when login succeeded
                JSONObject data = (JSONObject) getJsonData.get_json_object_data("data");

                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@Account status @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
                try {
                    // The three checks are chained. A status other than "A" stops before
                    // systemStatus is read, so accountactivity and mailidstatus keep their earlier
                    // values. Likewise, a systemStatus other than "A" leaves mailidstatus as it
                    // was.
                    String value_status = data.getJSONObject("profile").getString("status");
                    sharedPreferenceService.writeString(context, "accountstatus", value_status);

                    if (!value_status.equals("A"))
                        toastView.toastView(context, "Account inactive");
                    else {
                        String value_systemStatus = data.getJSONObject("profile").getString("systemStatus");
                        sharedPreferenceService.writeString(context, "accountactivity", value_systemStatus);
                        if (!value_systemStatus.equals("A"))
                            toastView.toastView(context, "Account suspended");
                        else {
                            String value_mailidStatus = data.getJSONObject("profile").getString("mailIDStatus");
                            sharedPreferenceService.writeString(context, "mailidstatus", value_mailidStatus);
                            if (value_mailidStatus.equals("U"))
                                toastView.toastView(context, "Account verification pending");
                        }

                    }
                } catch (JSONException e) {

                }


                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Mail-id @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@
                try {
                    // Each field below sits in its own try block, so a missing key skips only that
                    // preference and leaves its old value in place.
                    String mail_id = data.getJSONObject("profile").getString("mailID");
                    sharedPreferenceService.writeString(context, "mailid", mail_id);

                } catch (JSONException e) {

                }


                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Name @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@|
                try {
                    // Both parts must be present: for example, "Ana" and "Lee" give "Ana Lee",
                    // while a missing lastName leaves the stored name unchanged.
                    String name = data.getJSONObject("profile").getString("firstName") + " " + data.getJSONObject("profile").getString("lastName");
                    sharedPreferenceService.writeString(context, "name", name);

                } catch (JSONException e) {

                }

                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Gender @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@|
                try {
                    String gender = data.getJSONObject("profile").getString("gender");
                    sharedPreferenceService.writeString(context, "gender", gender);
                } catch (JSONException e) {

                }

                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ DOB @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@|
                try {
                    String dob = data.getJSONObject("profile").getString("dob");
                    sharedPreferenceService.writeString(context, "dob", dob);

                } catch (JSONException e) {

                }

                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Phone number @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@|
                try {
                    String phNumber = data.getJSONObject("profile").getString("phNumber");
                    sharedPreferenceService.writeString(context, "phonenumber", phNumber);

                } catch (JSONException e) {

                }

                //@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ Session ID @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@|
                try {
                    // A sessionID of "NA" is ignored, which keeps the previous session id in both
                    // the preference and constant.session_id.
                    String sessionId = data.getJSONObject("sessionInfo").getString("sessionID");
                    Log.d("TAG-SESSION_LOGIN", "session id received");
                    if (!sessionId.equals("NA")) {
                        sharedPreferenceService.writeString(context, "session_id", sessionId);
                        constant.session_id = sessionId;//saving session id in the constant class
                    }
                } catch (JSONException e) {
                }

                //setting display text
                setloginDisplayFirst(context);
            } else if (response.equals("false")) {                  //when login failed
                // The message is matched word for word; any other text changes nothing and skips
                // the display refresh.
                String message = getJsonData.get_response_data("message");
                if (message.equals("Username/Email-id or Password incorrect!")) { //deleting credential
                    // Wiping the preferences also sets username and password to "NA", so later
                    // login calls send nothing until credentials are stored again.
                    sharedPreferenceService.clearAccountPreference(context);
                    setloginDisplayFirst(context);
                } else if (message.equals("Account suspended")) {
                    // Storing "S" makes accountactivity differ from "A", so while accountstatus is
                    // "A", setloginDisplayFirst shows the suspended icon and toast.
                    sharedPreferenceService.writeString(context, "accountactivity", "S");
                    setloginDisplayFirst(context);
                }
            }
        });

        // Both credentials must differ from "NA"; otherwise no request is made and the callback
        // never runs.
        if (!user_name.equals("NA") && !password.equals("NA"))
            fetchAsyncData_object.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, accountActivity_url, "POST");
    }

    //setting text view
    public void setloginDisplay(Context context) {
        // Chooses the header from stored values alone. A username of 10 to 15 characters with
        // accountstatus and accountactivity both "A" gives the logged-in icon whatever the mail
        // status. Otherwise, with both still "A", mailidstatus "U" shows the attention icon and
        // any other value clears the text. Any other status combination shows the suspended icon.
        sharedPreferenceService = new shared_preference_service();
        String user_name = sharedPreferenceService.readString(context, "username", "NA");
        String name = sharedPreferenceService.readString(context, "name", "NA");
        String accountStatus = sharedPreferenceService.readString(context, "accountstatus", "NA");
        String accountActivity = sharedPreferenceService.readString(context, "accountactivity", "NA");
        String mailidStatus = sharedPreferenceService.readString(context, "mailidstatus", "NA");

        if (user_name.length() >= 10 && (user_name.length()) <= 15 && accountStatus.equals("A") && accountActivity.equals("A")) {  //account activated
            Anduino_connect.textView_navigation.setText(name);
            Anduino_connect.textView_navigation.append("\n" + user_name);
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_logged_in);
        } else if (accountActivity.equals("A") && accountStatus.equals("A")) {
            if (mailidStatus.equals("U")) {
                Anduino_connect.textView_navigation.setText(name);
                Anduino_connect.textView_navigation.append("\n" + user_name);
                Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_attention_required);
            } else {
                Anduino_connect.textView_navigation.setText("");
                Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user);
            }
        } else {
            Anduino_connect.textView_navigation.setText(name);
            Anduino_connect.textView_navigation.append("\n" + user_name);
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_account_suspended);
        }
    }

    //setting text view
    private void setloginDisplayFirst(Context context) {
        // Stricter than setloginDisplay: the logged-in icon also needs mailidstatus "A", and the
        // other cases are tried in the order inactive, suspended, pending, each with a toast.
        // After the wrong-password reset every key reads "NA", so the username length of 2 fails
        // the first test and accountstatus "NA" picks the inactive branch and its toast.
        sharedPreferenceService = new shared_preference_service();
        toastView = new toast_view();
        String user_name = sharedPreferenceService.readString(context, "username", "NA");
        String name = sharedPreferenceService.readString(context, "name", "NA");
        String accountStatus = sharedPreferenceService.readString(context, "accountstatus", "NA");
        String accountActivity = sharedPreferenceService.readString(context, "accountactivity", "NA");
        String mailidStatus = sharedPreferenceService.readString(context, "mailidstatus", "NA");

        if (user_name.length() >= 10 && (user_name.length()) <= 15 && accountStatus.equals("A") && accountActivity.equals("A") && mailidStatus.equals("A")) {  //account activated
            Anduino_connect.textView_navigation.setText(name);
            Anduino_connect.textView_navigation.append("\n" + user_name);
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_logged_in);
        } else if (!accountStatus.equals("A")) {
            Anduino_connect.textView_navigation.setText(name);
            Anduino_connect.textView_navigation.append("\n" + user_name);
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_account_suspended);
            toastView.toastView(context, "Account inactive");
        } else if (!accountActivity.equals("A")) {
            Anduino_connect.textView_navigation.setText(name);
            Anduino_connect.textView_navigation.append("\n" + user_name);
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_account_suspended);
            toastView.toastView(context, "Account suspended");
        } else if (mailidStatus.equals("U")) { // when account activation is pending
            Anduino_connect.textView_navigation.setText(name);
            Anduino_connect.textView_navigation.append("\n" + user_name);
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user_attention_required);
            toastView.toastView(context, "Account verification pending");
        } else {
            Anduino_connect.textView_navigation.setText("");
            Anduino_connect.imageView_navigation.setImageResource(R.drawable.ic_user);
        }
    }

}
