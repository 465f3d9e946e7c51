/*
 * Exercises the IoT screens against a server reached over HTTP. logIn creates a fresh account with
 * a direct sign-up post, then writes the login preferences the screens read. home() opens iot_home
 * from its launcher entry after a sticky connectivity broadcast. Rooms are added through the home
 * screen's dialog once a "fingerprint" preference exists, and devices through the device setting
 * screen; each started intent is followed by building its screen with Robolectric. Further tests
 * cover the wait dialog on connectivity loss, theme colours, the account error without a login, a
 * refresh failing after the account is deleted, and an empty room name refused on the client.
 */
package peltetia.ashish.anduino_connect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.iot.iot_device;
import peltetia.ashish.anduino_connect.iot.iot_home;
import peltetia.ashish.anduino_connect.iot.setting.iot_device_setting;
import peltetia.ashish.anduino_connect.iot.setting.iot_home_setting_view;
import stubs.AppServer;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class IotScreensTest {
    @After
    public void settle() {
        Until.settle();
    }

    /**
     * Static so the counter survives JUnit's new instance for each test. Every logIn in the same
     * run therefore gets a new user name and phone number.
     */
    private static int n;
    private final Application app = RuntimeEnvironment.getApplication();

    private static String post(String url, String body) throws Exception {
        // setDoOutput makes HttpURLConnection send a body, which turns the default GET into a
        // POST. The reply is read in full as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(UTF_8));
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /**
     * A new user: the sign-up request the account screen sends, then the preferences a successful
     * login writes (the login screen itself is the account issue's to test).
     */
    private void logIn() throws Exception {
        Phone.boot();
        String user = "iotuser" + (++n);
        // The request asks for create_account through the CHECKUSERNAME action, with the account
        // fields under "data".
        String reply = post(new constant().getaccountActivity_url(), new JSONObject().put("system", new JSONObject().put("do", "CHECKUSERNAME"))
                .put("data", new JSONObject().put("requestType", "create_account").put("userName", user)
                        .put("mailId", user + "@example.org").put("password", "secret7").put("firstName", "Ida")
                        .put("lastName", "Moss").put("phoneNumber", "7001000" + n)).toString());
        // The server reports success as the string "false" under "error".
        assertEquals("false", new JSONObject(reply).getString("error"));
        // commit writes synchronously, so the values are stored before the IoT screen reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", user)
                .putString("mailid", user + "@example.org").putString("name", "Ida Moss").putString("accountstatus", "A")
                .putString("accountactivity", "A").putString("login", "Y").commit();
    }

    /** Opens the IoT home screen from its launcher entry, on a phone that reports a network. */
    private ActivityController<iot_home> home() {
        // A sticky broadcast is kept, so receivers the screen registers later still receive it at
        // once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> entries = new ArrayList<>();
        // Launcher activities are collected by class name and sorted. Exactly iot_home and splash
        // must be entries, with iot_home sorting first.
        for (ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0)) entries.add(r.activityInfo.name);
        Collections.sort(entries);
        assertEquals(Arrays.asList(iot_home.class.getName(), splash.class.getName()), entries);
        // entries.get(0) is iot_home, as the assertion just fixed, so the screen is built from the
        // same intent the launcher would use.
        return Robolectric.buildActivity(iot_home.class, launcher.setClassName(app, entries.get(0))).setup();
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, "NA");
    }

    private static String text(Activity a, int id) {
        TextView t = a.findViewById(id);
        // A missing view reads as "", so polling conditions don't throw before a room card is
        // drawn.
        return t == null ? "" : t.getText().toString();
    }

    private static void tapPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void addRoom(iot_home home, String name) {
        // The add dialog is used only after the app has stored "fingerprint". Until then the key
        // reads "NA".
        Until.done(() -> !pref("fingerprint").equals("NA"));
        home.findViewById(R.id.iot_home_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        tapPositive(dialog);
    }

    @Test
    public void roomIsAddedListedAndSwitchedOff() throws Exception {
        logIn();
        iot_home home = home().get();
        addRoom(home, "Kitchen");
        // The first room fills the right-side card, and the left-side access text reads empty.
        Until.done(() -> text(home, R.id.right_side_room_name).equals("Kitchen"));
        assertEquals("0 Devices", text(home, R.id.right_side_room_device_count));
        assertEquals(home.getString(R.string.only_you_have_access), text(home, R.id.right_side_room_access));
        assertEquals("", text(home, R.id.left_side_room_access));

        ((Switch) home.findViewById(R.id.right_side_room_switch)).setChecked(false);
        // the card turns grey once the refreshed state from the server says the room is off
        Until.done(() -> ((CardView) home.findViewById(R.id.right_side_room)).getCardBackgroundColor()
                .getDefaultColor() == app.getColor(R.color.colordirtywhite));
        // After the refreshed state redraws the card, the switch must still be off.
        assertFalse(((Switch) home.findViewById(R.id.right_side_room_switch)).isChecked());
    }

    @Test
    public void deviceIsAddedToRoomAndSwitchedOn() throws Exception {
        logIn();
        ActivityController<iot_home> homeC = home();
        iot_home home = homeC.get();
        addRoom(home, "Hall");
        Until.done(() -> text(home, R.id.right_side_room_name).equals("Hall"));
        home.findViewById(R.id.right_side_room).performClick();
        // Clicking the room card starts iot_device, and that intent builds the device screen.
        ActivityController<iot_device> devC = Robolectric.buildActivity(iot_device.class,
                shadowOf(home).getNextStartedActivity()).setup();
        iot_device dev = devC.get();
        assertEquals("Hall", text(dev, R.id.iot_device_view_room_name));
        // An empty room shows "No Device".
        assertEquals("No Device", text(dev, R.id.iot_device_name));

        dev.findViewById(R.id.iot_device_setting).performClick();
        iot_device_setting setting = Robolectric.buildActivity(iot_device_setting.class,
                shadowOf(dev).getNextStartedActivity()).setup().get();
        setting.findViewById(R.id.add_new_device_setting).performClick();
        // The add-device dialog is an androidx AlertDialog, so it is taken from ShadowDialog
        // rather than ShadowAlertDialog.
        androidx.appcompat.app.AlertDialog add = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.iot_device_name)).setText("Lamp");
        ((Spinner) add.findViewById(R.id.type_of_device)).setSelection(1);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Until.done(() -> "Device Lamp added".equals(ShadowToast.getTextOfLatestToast()));

        // Pausing then resuming makes the device screen fetch its list again, after which the new
        // device's name shows.
        devC.pause().resume();
        Until.done(() -> text(dev, R.id.iot_device_name).equals("Lamp"));
        ((Switch) dev.findViewById(R.id.iot_device_switch)).setChecked(true);
        // Turning the switch on is confirmed by the "Lamp on" toast once the request completes.
        Until.done(() -> "Lamp on".equals(ShadowToast.getTextOfLatestToast()));

        // back on the home screen the room is fetched again, with the device and its new state
        homeC.pause().resume();
        // Resuming home refetches the room, whose device count now reads "1 Devices".
        Until.done(() -> text(home, R.id.right_side_room_device_count).equals("1 Devices"));
        home.findViewById(R.id.right_side_room).performClick();
        // The intent to the device screen carries the room's devices as a JSON array string under
        // "device". A value of "1" is the on state set above.
        JSONObject lamp = new org.json.JSONArray(shadowOf(home).getNextStartedActivity().getStringExtra("device")).getJSONObject(0);
        assertEquals("Lamp", lamp.getString("name"));
        assertEquals("1", lamp.getString("value"));
    }

    @Test
    public void failedDeviceRefreshTakesTheBusyDialogAway() throws Exception {
        logIn();
        iot_home home = home().get();
        addRoom(home, "Porch");
        Until.done(() -> text(home, R.id.right_side_room_name).equals("Porch"));
        home.findViewById(R.id.right_side_room).performClick();
        ActivityController<iot_device> devC = Robolectric.buildActivity(iot_device.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // The account is deleted on the server so the next device refresh is answered with
        // "Account not found".
        AppServer.deleteAccount("iotuser" + n);
        // as the add-device screen leaves it after adding a device
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("new_device_added", true).commit();
        // Resuming with new_device_added set starts the device refresh, which now fails.
        devC.pause().resume();
        Until.done(() -> "Account not found".equals(ShadowToast.getTextOfLatestToast()));
        // The busy dialog opened for that refresh must be dismissed when it fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void waitDialogGoesWhenOnlineAfterTwoOfflineReports() {
        Phone.boot();
        iot_home home = home().get();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The active network is kept here so it can be restored after going offline.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        cm.setActiveNetworkInfo(null);
        // Two connectivity broadcasts are sent while offline. After both have run, the latest
        // dialog must be a ProgressDialog that is showing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        cm.setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Every dialog shown is checked, not only the latest, so no ProgressDialog may remain up
        // once the network is back.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        assertFalse(home.isFinishing());
    }

    @Test
    public void chosenThemeColoursTheIotScreens() {
        Phone.boot();
        ActivityController<iot_home> homeC = home();
        iot_home home = homeC.get();
        // A fresh home screen uses colorIoT1 behind the welcome text.
        int colour1 = app.getColor(R.color.colorIoT1), colour3 = app.getColor(R.color.colorIoT3);
        assertEquals(colour1, ((ColorDrawable) home.findViewById(R.id.welcome_text).getBackground()).getColor());

        home.findViewById(R.id.iot_home_setting).performClick();
        iot_home_setting_view setting = Robolectric.buildActivity(iot_home_setting_view.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Choosing the third theme finishes the setting screen and starts it again.
        setting.findViewById(R.id.iot_setting_theme_color3).performClick();
        assertTrue(setting.isFinishing());
        assertEquals(iot_home_setting_view.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());

        // On resume, home notices the new theme, finishes and starts itself again. The rebuilt
        // screen uses colorIoT3.
        homeC.pause().resume();
        assertTrue(home.isFinishing());
        iot_home again = Robolectric.buildActivity(iot_home.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(colour3, ((ColorDrawable) again.findViewById(R.id.welcome_text).getBackground()).getColor());
    }

    @Test
    public void iotNeedsAnAccountAndTheDrawerItemIsUnderConstruction() {
        Anduino_connect main = Phone.launch();
        // Clears the queue of started intents, so the next read returns this tap's intent rather
        // than ones from launch.
        shadowOf(app).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_option)).getMenu().performIdentifierAction(R.id.action_IoT, 0);
        assertEquals("under_construction", shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(app).clearNextStartedActivities();
        // With no login preferences, home shows the account_error dialog. Its positive button
        // starts login_account_activity and finishes home.
        iot_home home = home().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.account_error), shadowOf(dialog).getTitle().toString());
        tapPositive(dialog);
        assertEquals("login_account_activity", shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(home.isFinishing());
    }

    @Test
    public void emptyRoomNameIsRefusedWithoutARequest() throws Exception {
        logIn();
        iot_home home = home().get();
        // With an empty name the toast appears and no ProgressDialog follows, which shows that no
        // request was started.
        addRoom(home, "");
        assertEquals("Room name cannot be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
