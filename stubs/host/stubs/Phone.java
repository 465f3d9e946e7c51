package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.splash;

/**
 * The phone's own part, played for the app under Robolectric: the device id a phone has, the
 * server stand-in on this machine, and a start from the launcher as a user's tap would make it.
 */
public class Phone {
    public static void boot() {
        AppServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5d1e0a9c7b3f4e21");
    }

    /** Taps the launcher icon and follows the splash to the main screen. */
    public static Anduino_connect launch() {
        boot();
        splash launcher = Robolectric.buildActivity(splash.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Anduino_connect main = Robolectric.buildActivity(Anduino_connect.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
