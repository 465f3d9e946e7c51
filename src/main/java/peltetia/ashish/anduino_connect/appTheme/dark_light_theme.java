package peltetia.ashish.anduino_connect.appTheme;

import android.content.Context;

import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;

public class dark_light_theme {
    // check for Night mode enabled or disabled
    public boolean isNightModeEnabled(Context context) {
        shared_preference_service m_sharedPreference = new shared_preference_service(); // creating shared preference service object
        // Defaults to false, so light mode applies until a night_mode value has been stored.
        return  m_sharedPreference.readBoolean(context, "night_mode", false); // reading shared preference "night_mode" value
    }

}
