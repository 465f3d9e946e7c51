/*
 * Applies the stored night-mode choice and forwards straight to Anduino_connect. The mode is set
 * before super.onCreate so the activity is created with it, and finish removes the splash screen
 * from the back stack.
 */
package peltetia.ashish.anduino_connect;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import peltetia.ashish.anduino_connect.appTheme.dark_light_theme;

public class splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        dark_light_theme themeObject = new dark_light_theme();
        if (themeObject.isNightModeEnabled(splash.this))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        startActivity(new Intent(splash.this, Anduino_connect.class));
        finish();

    }
}
