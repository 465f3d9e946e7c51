/*
 * Checks the main screen's start-time gates: the subscription check and the ad reward that set
 * full_version and reward_point, the no-network notice, and the update, what's-new and rate-us
 * dialogs that updateDisplay picks from the stored "update", "rate_count" and "rate_command"
 * preferences. Helpers fetch the newest AlertDialog and click its buttons with the main looper
 * drained before and after. This lets the click handlers, the activities they start and the next
 * dialog run before the assertions. Both flags are static on Anduino_connect, so the @After hook
 * clears them to keep one test's gate from carrying into the next.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class GatesAndStartDialogsTest {
    @After
    public void reset() {
        Until.settle();
        Anduino_connect.full_version = Anduino_connect.reward_point = false;
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // Draining the looper first lets a just-shown dialog finish being set up. Draining it
        // again afterwards runs whatever the click posted, such as a started activity or the
        // following dialog.
        ShadowLooper.idleMainLooper();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the main screen's own store check, 4 s after its start (the store page refuses). */
    static SharedPreferences waitForStoreCheck(Anduino_connect main) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // The store check writes the "update" key into the default preferences. This is a
        // different set from the activity-private one that holds base_key.
        Until.done(() -> prefs.contains("update"));
        return prefs;
    }

    @Test
    public void subscriptionRefusedAndNoAdKeepTheAppFree() {
        Anduino_connect main = Phone.launch();
        SharedPreferences pref = main.getPreferences(Context.MODE_PRIVATE);
        // base_key starts absent, which reads as the "aa" default here. The test waits until the
        // app has written any value, then expects "N".
        Until.done(() -> !pref.getString("base_key", "aa").equals("aa"));
        assertEquals("N", pref.getString("base_key", ""));
        // The check's result is applied once the looper is drained, and full_version must stay
        // false afterwards.
        main.appbilling_check("xxQEFAAOCAQ8Axx");
        ShadowLooper.idleMainLooper();
        assertFalse(Anduino_connect.full_version);

        // With no ad to load, the view-ad item ends in the loading-error toast and leaves
        // reward_point false.
        HelpAboutDrawerTest.tap(main, R.id.action_view_ad);
        Until.done(() -> ShadowToast.showedToast(main.getString(R.string.toast_error_loading_ad)));
        assertFalse(Anduino_connect.reward_point);

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab index 1 is gated by the reward, so without it, selecting the tab shows the
        // view_ad_required toast instead.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.view_ad_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkNoticeAndStoredVersionStands() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Anduino_connect main = Phone.launch();
        AlertDialog notice = latest();
        assertEquals(main.getString(R.string.askdata), shadowOf(notice).getMessage().toString());
        SharedPreferences prefs = waitForStoreCheck(main);
        // assertSame shows that no further dialog appeared after the store check. The stored
        // version equals the installed 12.2.1, and this start was counted once in rate_count.
        assertSame(notice, latest());
        assertEquals("12.2.1", prefs.getString("update", ""));
        assertEquals(1, prefs.getInt("rate_count", 0));
    }

    @Test
    public void updateWhatsNewAndRateRules() {
        Anduino_connect main = Phone.launch();
        SharedPreferences prefs = waitForStoreCheck(main);
        String market = "market://details?id=" + main.getPackageName();
        // A store version of 12.3.0 is newer than the installed 12.2.1, so the update dialog
        // shows, and its negative button starts the market page.
        main.updateDisplay("", "12.3.0");
        AlertDialog update = latest();
        assertEquals(main.getString(R.string.update_message), shadowOf(update).getTitle().toString());
        press(update, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(market, shadowOf(main).getNextStartedActivity().getDataString());
        // The store cannot be reached: the stored newer version stands.
        main.updateDisplay("", "");
        // assertNotSame proves that a new update dialog was built from the stored 12.3.0, not that
        // the old one was left on top.
        assertNotSame(update, latest());
        assertEquals(main.getString(R.string.update_message), shadowOf(latest()).getTitle().toString());
        // After an app update the stored version is older than the installed one: no update.
        AlertDialog stale = latest();
        prefs.edit().putString("update", "12.2.0").commit();
        main.updateDisplay("", "");
        assertSame(stale, latest());

        // The store is at the installed version: what's new shows once for this version code.
        main.updateDisplay("Faster links. New tab", "12.2.1");
        AlertDialog whatsNew = latest();
        // The what's-new text comes from the first argument, with each ". " turned into ".\n" as
        // the expected message shows.
        assertEquals("Faster links.\nNew tab", shadowOf(whatsNew).getMessage().toString());
        while (prefs.getInt("rate_count", 0) < 5) main.updateDisplay("Faster links. New tab", "");
        assertSame(whatsNew, latest());

        // After five starts: rate us, with its three answers.
        main.updateDisplay("", "");
        AlertDialog rate = latest();
        assertEquals(main.getString(R.string.rate_us), shadowOf(rate).getTitle().toString());
        press(rate, AlertDialog.BUTTON_NEGATIVE);
        // The negative answer resets rate_count to 0 and leaves rate_command at 0, so rating can
        // be asked again after five more starts.
        assertEquals(0, prefs.getInt("rate_count", -1));
        assertEquals(0, prefs.getInt("rate_command", 0));
        prefs.edit().putInt("rate_count", 5).commit();
        main.updateDisplay("", "");
        AlertDialog never = latest();
        // The neutral answer sets rate_command to 1. The next call at a count of 5 then shows no
        // rate dialog.
        press(never, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, prefs.getInt("rate_command", 0));
        main.updateDisplay("", "");
        assertSame(never, latest());
        // Both values are reset to re-arm the prompt. The positive answer also sets rate_command
        // to 1 and starts the market page.
        prefs.edit().putInt("rate_count", 5).putInt("rate_command", 0).commit();
        main.updateDisplay("", "");
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs.getInt("rate_command", 0));
        assertEquals(market, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
