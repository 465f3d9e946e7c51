/*
 * Drives the navigation drawer's items and follows each started intent into the screen the package
 * manager resolves it to. The help tests read topic and item headings from card lists that fill
 * asynchronously, using a sheet address read from the anduino.help system property. They point
 * that property at a refused loopback port, or at a local HttpServer that serves only the topic
 * list, and check that the topics still appear. The about test checks the version text and the
 * contact links, then the drawer's feedback, share, purchase, IoT, rate and refresh actions. The
 * @After hook restores the property and clears the static storage_permission flag.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.URL;

import peltetia.ashish.anduino_connect.help.help;
import peltetia.ashish.anduino_connect.help.item_view;
import peltetia.ashish.anduino_connect.settings.aboutus;
import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class HelpAboutDrawerTest {
    /**
     * Holds the anduino.help value from before a test changes it. It stays null when a test leaves
     * the property alone, so reset then changes nothing.
     */
    private String helpAddress;

    @After
    public void reset() {
        Until.settle();
        Anduino_connect.storage_permission = false;
        if (helpAddress != null) System.setProperty("anduino.help", helpAddress);
    }

    /**
     * The menu action runs directly, as selecting the drawer item would, without the drawer being
     * opened.
     */
    static void tap(Anduino_connect main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_option)).getMenu().performIdentifierAction(id, 0);
    }

    /** The screen the app starts next, checked to be the one its intent resolves to. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // This consumes the next started intent, so successive calls check successive starts in
        // order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Resolving through the package manager proves the manifest maps the intent to the
        // expected class, not just that the intent names it.
        ResolveInfo info = from.getPackageManager().resolveActivity(intent, 0);
        assertEquals(screen.getName(), info.activityInfo.name);
        // setup drives the new screen through create, start and resume, so its lists begin
        // loading.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String heading(LinearLayout list, int i) {
        // Reads the heading text inside the i-th card of a help list.
        return ((TextView) list.getChildAt(i).findViewById(R.id.simple_front_card_heading)).getText().toString();
    }

    @Test
    public void helpListsTopicsAndItemsAndShowsStoredCopyOffline() {
        // Storage is granted so the app can keep a copy of the help sheet, which the offline half
        // of this test reads back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Anduino_connect main = Phone.launch();
        tap(main, R.id.action_help);
        help topics = next(main, help.class);
        LinearLayout list = topics.findViewById(R.id.help_layout);
        // The list fills after a fetch, so the test waits for four cards before reading headings 1
        // and 3.
        Until.done(() -> list.getChildCount() == 4);
        assertEquals("Connecting a board", heading(list, 1));
        assertEquals("Account", heading(list, 3));

        // Opening the card at index 3 ("Account") starts item_view, whose list holds two cards.
        list.getChildAt(3).findViewById(R.id.simple_front_card).performClick();
        item_view items = next(topics, item_view.class);
        LinearLayout itemList = items.findViewById(R.id.help_layout);
        assertEquals(2, itemList.getChildCount());
        assertEquals("Verifying your mail", heading(itemList, 1));
        // Opening an item starts another item_view, showing the topic as its heading and the
        // item's text below it.
        itemList.getChildAt(1).findViewById(R.id.simple_front_card).performClick();
        item_view item = next(items, item_view.class);
        assertEquals("Account", ((TextView) item.findViewById(R.id.heading_help)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.help_hide_item)).getText().toString().startsWith("Enter the six-digit code"));

        // Offline: the sheet cannot be fetched and the network is reported gone.
        helpAddress = System.getProperty("anduino.help");
        // Port 1 on the loopback address refuses connections, so the fetch fails and the screen
        // can only show the stored copy.
        System.setProperty("anduino.help", "http://127.0.0.1:1/help?topic=");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(main, R.id.action_help);
        help stored = next(main, help.class);
        LinearLayout storedList = stored.findViewById(R.id.help_layout);
        Until.done(() -> storedList.getChildCount() == 4);
        assertEquals("Terminal", heading(storedList, 2));
        // A connectivity broadcast with no active network makes the screen show its banner with
        // the could_not_connect text.
        stored.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        TextView banner = stored.findViewById(R.id.internet_message);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(stored.getString(R.string.could_not_connect), banner.getText().toString());
    }

    @Test
    public void topicsShowWhenTheirListsCannotBeFetched() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Anduino_connect main = Phone.launch();
        // A server that hands on the topic list and refuses each topic's own list.
        helpAddress = System.getProperty("anduino.help");
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // property is set.
        HttpServer topicsOnly = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        topicsOnly.createContext("/", ex -> {
            // A query ending in "=" is the request for the topic list, which carries an empty
            // topic. It is answered with the bytes fetched from the saved real address, and any
            // other query gets no bytes.
            byte[] b = ex.getRequestURI().getQuery().endsWith("=") ? new URL(helpAddress).openStream().readAllBytes() : new byte[0];
            // An empty body gets 404 with length -1, meaning no body is sent; otherwise the reply
            // is 200 with the exact byte count.
            ex.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        topicsOnly.start();
        System.setProperty("anduino.help", "http://127.0.0.1:" + topicsOnly.getAddress().getPort() + "/help?topic=");
        // The finally block stops the server even when an assertion fails.
        try {
            tap(main, R.id.action_help);
            LinearLayout list = next(main, help.class).findViewById(R.id.help_layout);
            // Four topic cards still appear even though every topic's own list is refused.
            Until.done(() -> list.getChildCount() == 4);
            assertEquals("Account", heading(list, 3));
        } finally {
            topicsOnly.stop(0);
        }
    }

    @Test
    public void aboutAndDrawerActions() {
        Anduino_connect main = Phone.launch();
        tap(main, R.id.action_aboutus);
        aboutus about = next(main, aboutus.class);
        // The about text ends with the version name, a newline, then "Code" and the version code.
        assertTrue(((TextView) about.findViewById(R.id.text_info2)).getText().toString().endsWith(" 12.2.1\nCode 230"));
        about.findViewById(R.id.gmail).performClick();
        // The mail intent uses the mailto scheme, and its data carries the version and code in the
        // body.
        Uri mail = shadowOf(about).getNextStartedActivity().getData();
        assertEquals("mailto", mail.getScheme());
        assertTrue(mail.toString().contains("Version: 12.2.1\nCode: 230"));
        about.findViewById(R.id.fb).performClick();
        assertEquals("https://www.facebook.com/examplepage/", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.youtube).performClick();
        assertEquals("https://www.youtube.com/examplechannel", shadowOf(about).getNextStartedActivity().getDataString());

        tap(main, R.id.action_feedback);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertTrue(feedback.getDataString().startsWith("mailto:"));
        tap(main, R.id.action_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.app_playstore_address)));
        tap(main, R.id.action_purchase);
        next(main, under_construction.class);
        tap(main, R.id.action_IoT);
        next(main, under_construction.class);

        String web = "http://play.google.com/store/apps/details?id=" + main.getPackageName();
        tap(main, R.id.action_rate_us);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // No market app: the store's web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(main.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("browser", "browser.Main"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        tap(main, R.id.action_rate_us);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
        // Switched back off so later starts in this test are not checked against resolvers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        tap(main, R.id.action_refresh);
        // Refresh finishes the main screen and starts Anduino_connect again.
        assertTrue(main.isFinishing());
        next(main, Anduino_connect.class);
    }
}
