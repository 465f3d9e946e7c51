/*
 * Robolectric tests drive the account screens end to end. They launch the app, tap the drawer
 * header to reach the login screen, type into fields and click buttons. They then check toasts,
 * dialogs, started activities, stored shared preferences and the header text and icon. Accounts
 * are set up directly through the account endpoint with post(), which reuses fetchAsyncData, and
 * AppServer supplies verification codes and changes account fields. await() consumes the
 * started-activity queue, so each test must await intents in the order the screens start them.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import peltetia.ashish.anduino_connect.account.create.create_account_activity;
import peltetia.ashish.anduino_connect.account.login.login_account_activity;
import peltetia.ashish.anduino_connect.account.profile_view.profileView;
import peltetia.ashish.anduino_connect.account.verify.verify_account_activity;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import stubs.AppServer;
import stubs.Phone;

/** Issue 3: sign up, verify, log in, profile and log out, drawer header; and the account rules. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Every account the tests create uses this password; stored passwords are compared with
     * login_account_activity.md5(PASS).
     */
    private static final String PASS = "secret123";

    @After
    public void reset() {
        // constant.session_id is static, so it is cleared here to keep one test's session from
        // reaching the next.
        Until.settle();
        constant.session_id = "";
    }

    @Test
    public void signUpInThreeStepsOpensVerifyScreen() {
        // Fifteen characters, the length the sign-up screen requires; each test uses a different
        // name.
        String user = "i3signupuser001";
        // Launches the app, opens the login screen from the header and follows its create link,
        // awaiting the "create_account_activity" intent.
        create_account_activity c = open(create_account_activity.class, tapHeaderThen("create_account"));
        type(c, R.id.first_name, "Ada");
        type(c, R.id.last_name, "Lee");
        type(c, R.id.user_name, user);
        type(c, R.id.email, user + "@mail.test");
        c.findViewById(R.id.create_next_button1).performClick();
        // The password step appears only after the first step's checks finish, so the test waits
        // for it.
        Until.done(() -> c.findViewById(R.id.pass_lay).getVisibility() == View.VISIBLE);
        type(c, R.id.pass, PASS);
        type(c, R.id.pass2, PASS);
        // No wait follows the second step; the rules test below likewise checks its toast right
        // after the click.
        c.findViewById(R.id.create_next_button2).performClick();
        type(c, R.id.country, "India");
        type(c, R.id.ph, "9000000301");
        type(c, R.id.dob, "1/1/1998");
        type(c, R.id.gender, "Female");
        c.findViewById(R.id.account_create).performClick();
        // ProgressDialog is itself an AlertDialog, so it is excluded; the test waits for the
        // result dialog, not the busy one.
        Until.done(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // A full class name matches the started intent's component; short names in other tests
        // match actions.
        assertNotNull(await(verify_account_activity.class.getName()));
        assertNotNull(AppServer.codeFor(user));
        assertEquals(user, prefs().getString("username", "NA"));
        assertEquals(login_account_activity.md5(PASS), prefs().getString("password", "NA"));   // as a log-in stores it
    }

    @Test
    public void mailCodeVerifiesAccountAfterLogIn() {
        String user = "i3verifyuser001";
        // An unverified account, so logging in leads to the verify screen.
        logIn(user, PASS, false);
        verify_account_activity v = open(verify_account_activity.class, await("verify_account_activity"));
        Until.done(() -> !ShadowDialog.getLatestDialog().isShowing());   // the screen asked for a code
        type(v, R.id.code, AppServer.codeFor(user));
        v.findViewById(R.id.verify).performClick();

        // mailidstatus turning to "A" marks the verification as done.
        Until.done(() -> prefs().getString("mailidstatus", "").equals("A"));
        assertEquals("Account verified", ShadowToast.getTextOfLatestToast());
        // The header shows the name, a newline and the user name.
        assertEquals("Ada Lee\n" + user, Anduino_connect.textView_navigation.getText().toString());
    }

    @Test
    public void logInStoresAccountAndShowsItInHeader() {
        String user = "i3loginuser0001";
        logIn(user, PASS, true);
        assertEquals(login_account_activity.md5(PASS), prefs().getString("password", "NA"));
        assertEquals(user + "@mail.test", prefs().getString("mailid", "NA"));
        // Any session id other than the "NA" default passes.
        assertNotEquals("NA", prefs().getString("session_id", "NA"));
        assertEquals("Ada Lee\n" + user, Anduino_connect.textView_navigation.getText().toString());
        assertEquals(R.drawable.ic_user_logged_in, headerIcon());
    }

    @Test
    public void profileShowsAccountAndLogsOut() {
        String user = "i3profileuser01";
        // A complete logged-in account is stored first, so the login screen opened from the header
        // forwards straight to the profile.
        prefs().edit().putString("username", user).putString("name", "Ada Lee").putString("mailid", "ada@mail.test")
                .putString("gender", "F").putString("dob", "1/1/1998").putString("phonenumber", "9000000302")
                .putString("accountstatus", "A").putString("accountactivity", "A").putString("mailidstatus", "A")
                .putString("session_id", "s1").commit();
        open(login_account_activity.class, tapHeaderThen(null));
        profileView p = open(profileView.class, await("profileView"));
        assertEquals(user, text(p, R.id.profile_username));
        assertEquals("Ada Lee", text(p, R.id.profile_name));
        // The stored "F" is shown as "Female".
        assertEquals("Female", text(p, R.id.profile_gender));
        assertEquals("9000000302", text(p, R.id.profile_ph));

        p.findViewById(R.id.profile_logout_button).performClick();
        // Logging out returns to the login screen and resets username to "NA" and login to "N".
        assertNotNull(await("login_account_activity"));
        assertEquals("NA", prefs().getString("username", ""));
        assertEquals("N", prefs().getString("login", ""));
    }

    @Test
    public void headerShowsStoredAccountAtStartAndOpensIt() {
        String user = "i3headeruser001";
        Phone.boot();
        register(user, true);
        prefs().edit().putString("username", user).putString("password", login_account_activity.md5(PASS))
                .putString("session_id", "s2").commit();
        // The account is registered and stored before launch, so the header is filled from
        // preferences at start.
        Phone.launch();
        Until.done(() -> Anduino_connect.textView_navigation.getText().toString().equals("Ada Lee\n" + user));
        assertEquals(R.drawable.ic_user_logged_in, headerIcon());

        // With an account stored, the header leads through the login screen to the profile.
        header().performClick();
        open(login_account_activity.class, await("login_account_activity"));
        assertNotNull(await("profileView"));
    }

    @Test
    public void signUpRulesUserNameLengthTakenNameAndPasswordMatch() {
        Phone.launch();
        // Registered unverified, only to occupy this name.
        register("i3takenuser0001", false);
        create_account_activity c = Robolectric.buildActivity(create_account_activity.class).setup().get();
        type(c, R.id.first_name, "Ada");
        type(c, R.id.email, "i3rules@mail.test");
        type(c, R.id.user_name, "i3rulesuser001");   // 14 characters
        c.findViewById(R.id.create_next_button1).performClick();
        // Asserted right after the click: the length rule is checked before anything is sent.
        assertEquals("User name should be of 15 characters", ShadowToast.getTextOfLatestToast());

        type(c, R.id.user_name, "i3takenuser0001");
        c.findViewById(R.id.create_next_button1).performClick();
        Until.done(() -> "Username not available".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());   // the mail check ran too
        // A taken name keeps the form on step one.
        assertEquals(View.GONE, c.findViewById(R.id.pass_lay).getVisibility());

        // Fifteen characters and free, so step two opens.
        type(c, R.id.user_name, "i3rulesuser0001");
        c.findViewById(R.id.create_next_button1).performClick();
        Until.done(() -> c.findViewById(R.id.pass_lay).getVisibility() == View.VISIBLE);
        type(c, R.id.pass, PASS);
        type(c, R.id.pass2, PASS + "4");
        c.findViewById(R.id.create_next_button2).performClick();
        assertEquals("Password and confirm password does not match", ShadowToast.getTextOfLatestToast());
        // The mismatch keeps the third step hidden.
        assertEquals(View.GONE, c.findViewById(R.id.country_lay).getVisibility());
    }

    @Test
    public void wrongPasswordAndWrongCodeAreRefused() {
        String user = "i3wronguser0001";
        login_account_activity login = logIn(user, "not" + PASS, false);
        assertEquals("Username/Email-id or Password incorrect!", ShadowToast.getTextOfLatestToast());
        // The login screen stays open and nothing is stored.
        assertFalse(login.isFinishing());
        assertEquals("NA", prefs().getString("username", "NA"));

        // Stores an account directly so the verify screen can start without logging in.
        prefs().edit().putString("username", user).putString("mailid", user + "@mail.test")
                .putString("password", PASS).putString("accountstatus", "A").commit();
        verify_account_activity v = Robolectric.buildActivity(verify_account_activity.class).setup().get();
        Until.done(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(v, R.id.code, "1" + AppServer.codeFor(user));   // seven digits: never the issued code
        v.findViewById(R.id.verify).performClick();
        Until.done(() -> "Wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(v.isFinishing());
        // A refused code leaves the stored status as it was.
        assertEquals("A", prefs().getString("accountstatus", ""));
    }

    @Test
    public void inactiveAccountIsNotKeptAtLogIn() throws Exception {
        String user = "i3inactiveuser1";
        // The login screen is opened first; the account is then registered and marked inactive
        // through AppServer.
        login_account_activity login = open(login_account_activity.class, tapHeaderThen(null));
        register(user, true);
        AppServer.setAccount(user, "status", "I");
        type(login, R.id.login_id, user);
        type(login, R.id.login_password, PASS);
        login.findViewById(R.id.login_button).performClick();
        // An inactive account still closes the login screen.
        Until.done(login::isFinishing);
        assertEquals("NA", prefs().getString("username", "NA"));
        // The "N" default also passes when login was never written.
        assertEquals("N", prefs().getString("login", "N"));
    }

    @Test
    public void suspendedAccountIsToldSuspendedAtStart() throws Exception {
        String user = "i3suspendeduser";
        Phone.boot();
        register(user, true);
        // systemStatus "S" makes the app record accountactivity "S" at start and show a toast.
        AppServer.setAccount(user, "systemStatus", "S");
        prefs().edit().putString("username", user).putString("password", login_account_activity.md5(PASS))
                .putString("session_id", "s3").commit();
        Phone.launch();
        Until.done(() -> prefs().getString("accountactivity", "NA").equals("S"));
        assertEquals("Account suspended", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifyScreenKeepsAccountWhenCodeIsSentAndDropsOneTheServerLacks() {
        String user = "i3sendcodeuser1";
        Phone.launch();
        register(user, false);
        prefs().edit().putString("username", user).putString("mailid", user + "@mail.test")
                .putString("password", login_account_activity.md5(PASS)).putString("accountstatus", "A").commit();
        verify_account_activity v = Robolectric.buildActivity(verify_account_activity.class).setup().get();
        // An existing, unverified account gets a code sent to its mail address and keeps its
        // stored data.
        Until.done(() -> ("A code was sent to " + user + "@mail.test").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(v.isFinishing());
        assertEquals(user, prefs().getString("username", "NA"));

        // Once the account is removed, a new verify screen reports an error, clears the stored
        // user and returns to login.
        AppServer.deleteAccount(user);
        verify_account_activity gone = Robolectric.buildActivity(verify_account_activity.class).setup().get();
        Until.done(() -> "Account error".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(gone.isFinishing());
        assertEquals("NA", prefs().getString("username", "NA"));
        assertNotNull(await("login_account_activity"));
    }

    /** Starts the app, registers the user at the stand-in and logs in from the login screen the header opens. */
    private static login_account_activity logIn(String user, String password, boolean verified) {
        login_account_activity login = open(login_account_activity.class, tapHeaderThen(null));
        register(user, verified);
        type(login, R.id.login_id, user);
        type(login, R.id.login_password, password);
        login.findViewById(R.id.login_button).performClick();
        // Waits until the latest dialog is no longer showing after the login reply.
        Until.done(() -> !ShadowDialog.getLatestDialog().isShowing());
        return login;
    }

    /** Launches the app and taps the drawer header; with an action, taps its link on the login screen then. */
    private static Intent tapHeaderThen(String action) {
        Phone.launch();
        header().performClick();
        Intent next = await("login_account_activity");
        // With no action, the login screen's own intent is returned.
        if (action == null) return next;
        Activity login = open(login_account_activity.class, next);
        login.findViewById(R.id.create_account).performClick();
        // For example "create_account" awaits "create_account_activity", matched against the
        // started intent's action.
        return await(action + "_activity");
    }

    private static void register(String user, boolean verified) {
        // org.json's parser accepts this single-quoted JSON; the mail is the user name at
        // mail.test and the phone number is empty.
        post("{'system':{'do':'CHECKUSERNAME'},'data':{'requestType':'create_account','userName':'" + user
                + "','mailId':'" + user + "@mail.test','firstName':'Ada','lastName':'Lee','password':'" + PASS
                + "','gender':'Female','dob':'1/1/1998','phoneNumber':''}}");
        // A verified account also posts the code AppServer issued for it.
        if (verified)
            post("{'requestType':'verify_account','userName':'" + user + "','verifyCode':'" + AppServer.codeFor(user) + "'}");
    }

    private static void post(String json) {
        // A one-element array lets the callback lambda store the reply.
        String[] reply = {null};
        try {
            // Set before the task is built, because fetchAsyncData copies constant.jsonObject in
            // its constructor.
            constant.jsonObject = new JSONObject(json);
            new fetchAsyncData(r -> reply[0] = r)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new constant().getaccountActivity_url(), "POST");
            // onPostExecute delivers the reply, so the wait ends once the callback has run.
            Until.done(() -> reply[0] != null);
            // A failed fetch returns "", which makes new JSONObject throw; the catch turns that
            // into a test failure. optString also renders a boolean false as "false".
            assertEquals("false", new JSONObject(reply[0]).optString("error"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The next started activity with this action or class name; earlier ones are skipped. */
    private static Intent await(String name) {
        Intent[] found = {null};
        Until.done(() -> {
            // getNextStartedActivity removes each intent it returns, so non-matching intents are
            // lost to later awaits. getClassName() is the full name, so a short name such as
            // "login_account_activity" can match only the action. The assignment below is always
            // true because i is non-null, and it ends the search.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (name.equals(i.getAction()) || i.getComponent() != null && name.equals(i.getComponent().getClassName()))
                    return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View header() {
        // Header 0 of the navigation view, found through the root of the header text view, so the
        // main screen must have started first.
        return ((NavigationView) Anduino_connect.textView_navigation.getRootView().findViewById(R.id.nav_option)).getHeaderView(0);
    }

    private static int headerIcon() {
        // Robolectric's shadow records which resource the drawable was created from.
        return shadowOf(Anduino_connect.imageView_navigation.getDrawable()).getCreatedFromResId();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
