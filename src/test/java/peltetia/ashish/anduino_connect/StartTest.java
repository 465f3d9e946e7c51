/*
 * Boots a fresh phone and starts the launcher screen, then checks that it hands over to the main
 * screen. The main screen must show fourteen tabs, a first tab titled with the upper-cased first
 * section title, and a Connect entry in its drawer.
 */
package peltetia.ashish.anduino_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void settle() {
        // Waits for the screens' timers and background tasks to finish here, so their results
        // don't spill into the next test.
        Until.settle();
    }

    @Test
    public void launcherOpensMainScreenWithDrawerAndTabs() {
        Phone.boot();
        splash launcher = Robolectric.buildActivity(splash.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Anduino_connect.class.getName(), next.getComponent().getClassName());

        Anduino_connect main = Robolectric.buildActivity(Anduino_connect.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(14, tabs.getTabCount());
        assertEquals(main.getString(R.string.title_section1).toUpperCase(), tabs.getTabAt(0).getText());
        NavigationView drawer = main.findViewById(R.id.nav_option);
        assertNotNull(drawer.getMenu().findItem(R.id.action_connect));
    }
}
