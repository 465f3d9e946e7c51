/*
 * Shows the under_construction layout after applying the stored night mode. As in splash, the mode
 * is set before super.onCreate, but here the class extends a plain Activity rather than
 * AppCompatActivity.
 */
package peltetia.ashish.anduino_connect;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import peltetia.ashish.anduino_connect.appTheme.dark_light_theme;

public class under_construction extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        dark_light_theme themeObject =new  dark_light_theme();
        if(themeObject.isNightModeEnabled(under_construction.this))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.under_construction);
    }

}
