/*
 * Lets the user pick one of seven theme colours and toggle two display options, saving each choice
 * to shared preferences. onCreate applies the stored theme, finds the views and runs four
 * initialisers. The theme initialiser attaches a click handler to each colour card, then
 * highlights the stored theme without restarting. callSelectColor enlarges the chosen card and
 * stores the choice, and for clicks it restarts this activity so the new style takes effect. Each
 * switch change and each theme click also writes "activity_restart" = "T".
 */
package peltetia.ashish.anduino_connect.iot.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;

public class iot_home_setting_view extends Activity {

    shared_preference_service sharedPreferenceService;
    /**
     * Colour cards for themes 1 to 7, in the same order as the themeIoT1 to themeIoT7 styles.
     */
    CardView cd1, cd2, cd3, cd4, cd5, cd6, cd7;
    HorizontalScrollView horizontalScrollView;
    /**
     * s1 toggles "access_id" and s2 toggles "disabled_room".
     */
    Switch s1, s2;
    TextView t1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferenceService = new shared_preference_service();

        Resources.Theme theme = super.getTheme();
        // This uses the same mapping as iot_device_setting: "1" to "7" pick a style and anything
        // else uses themeIoT1. It runs before setContentView because views already inflated keep
        // their style, which is why a theme change restarts the activity.
        switch (sharedPreferenceService.readString(this, "iot_theme", "NA")) {
            case "1":
                this.setTheme(R.style.themeIoT1);
                theme.applyStyle(R.style.themeIoT1, true);
                break;
            case "2":
                this.setTheme(R.style.themeIoT2);
                theme.applyStyle(R.style.themeIoT2, true);
                break;
            case "3":
                this.setTheme(R.style.themeIoT3);
                theme.applyStyle(R.style.themeIoT3, true);
                break;
            case "4":
                this.setTheme(R.style.themeIoT4);
                theme.applyStyle(R.style.themeIoT4, true);
                break;
            case "5":
                this.setTheme(R.style.themeIoT5);
                theme.applyStyle(R.style.themeIoT5, true);
                break;
            case "6":
                this.setTheme(R.style.themeIoT6);
                theme.applyStyle(R.style.themeIoT6, true);
                break;
            case "7":
                this.setTheme(R.style.themeIoT7);
                theme.applyStyle(R.style.themeIoT7, true);
                break;
            default:
                this.setTheme(R.style.themeIoT1);
                theme.applyStyle(R.style.themeIoT1, true);
                break;
        }

        setContentView(R.layout.iot_home_setting_view);
        cd1 = findViewById(R.id.iot_setting_theme_color1);
        cd2 = findViewById(R.id.iot_setting_theme_color2);
        cd3 = findViewById(R.id.iot_setting_theme_color3);
        cd4 = findViewById(R.id.iot_setting_theme_color4);
        cd5 = findViewById(R.id.iot_setting_theme_color5);
        cd6 = findViewById(R.id.iot_setting_theme_color6);
        cd7 = findViewById(R.id.iot_setting_theme_color7);
        horizontalScrollView = findViewById(R.id.iot_selectTheme_scrollview);
        s1 = findViewById(R.id.iot_setting_show_room_access_id);
        s2 = findViewById(R.id.iot_setting_show_disabled_room);
        t1 = findViewById(R.id.iot_setting_fingerprint_view);
        // The theme step must run after the cards are found, since it sets their listeners and
        // layout params.
        initialiseSettingTheme();
        initialiseSettingAccessID();
        initialiseSettingDisabledRoom();
        initialiseSettingFingerprint();

        ImageView imageView = findViewById(R.id.im_arrow_back_iot_setting);
        imageView.setOnClickListener(view -> {
            finish();
        });
    }

    private void initialiseSettingFingerprint() {
        // This appends to the text already set in the layout, so the label reads as that text
        // followed by ": " and the stored fingerprint.
        t1.append(": " + sharedPreferenceService.getFingerprint(this));
    }

    private void initialiseSettingDisabledRoom() {
        // The switch starts checked when the key has never been written.
        s2.setChecked(sharedPreferenceService.readBoolean(this, "disabled_room", true));
        s2.setOnCheckedChangeListener((compoundButton, b) -> {
            sharedPreferenceService.writeBoolean(this, "disabled_room", b);
            // The restart flag is written on every toggle, even when the switch goes back to its
            // earlier value.
            sharedPreferenceService.writeString(this, "activity_restart", "T");
        });
    }

    private void initialiseSettingAccessID() {
        s1.setChecked(sharedPreferenceService.readBoolean(this, "access_id", true));
        s1.setOnCheckedChangeListener((compoundButton, b) -> {
            sharedPreferenceService.writeBoolean(this, "access_id", b);
            sharedPreferenceService.writeString(this, "activity_restart", "T");
        });
    }

    private void initialiseSettingTheme() {
        // Each card passes its theme number with "R", so a tap both saves the theme and restarts
        // the screen.
        cd1.setOnClickListener(view -> {
            callSelectColor("1", "R");
        });
        cd2.setOnClickListener(view -> {
            callSelectColor("2", "R");
        });
        cd3.setOnClickListener(view -> {
            callSelectColor("3", "R");
        });
        cd4.setOnClickListener(view -> {
            callSelectColor("4", "R");
        });
        cd5.setOnClickListener(view -> {
            callSelectColor("5", "R");
        });
        cd6.setOnClickListener(view -> {
            callSelectColor("6", "R");
        });
        cd7.setOnClickListener(view -> {
            callSelectColor("7", "R");
        });
        String SELECTED_THEME = sharedPreferenceService.readString(this, "iot_theme", "NA");
        // With nothing stored yet, theme 1 is used, the same default onCreate applies, and the
        // call below then writes "1" to preferences.
        if (SELECTED_THEME.equals("NA")) {
            SELECTED_THEME = "1";
        }
        // "N" highlights the current card without restarting. Passing "R" here would restart the
        // activity on every onCreate and loop.
        callSelectColor(SELECTED_THEME, "N");
    }

    private void callSelectColor(String selected_theme, String restartRequired) {

        //size constants in px
        final int SIZE_BIG = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                65, this.getResources().getDisplayMetrics()));
        final int SIZE_MID = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, this.getResources().getDisplayMetrics()));
        final int CARD_MARGIN = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, this.getResources().getDisplayMetrics()));
        // All seven cards share this one params object and are first reset to the smaller size, so
        // a previously enlarged card shrinks back.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(SIZE_MID, SIZE_MID);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMargins(CARD_MARGIN, 0, 0, 0);
        cd1.setLayoutParams(layoutParams);
        cd2.setLayoutParams(layoutParams);
        cd3.setLayoutParams(layoutParams);
        cd4.setLayoutParams(layoutParams);
        cd5.setLayoutParams(layoutParams);
        cd6.setLayoutParams(layoutParams);
        cd7.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams layoutParamsBig = new LinearLayout.LayoutParams(SIZE_BIG, SIZE_BIG);
        layoutParamsBig.gravity = Gravity.CENTER_VERTICAL;
        layoutParamsBig.setMargins(CARD_MARGIN, 0, 0, 0);
        // Only the selected card gets the larger params. An unrecognised value enlarges no card
        // but is still saved below.
        switch (selected_theme) {
            case "1":
                cd1.setLayoutParams(layoutParamsBig);
                break;
            case "2":
                cd2.setLayoutParams(layoutParamsBig);
                break;
            case "3":
                cd3.setLayoutParams(layoutParamsBig);
                break;
            case "4":
                cd4.setLayoutParams(layoutParamsBig);
                break;
            case "5":
                cd5.setLayoutParams(layoutParamsBig);
                break;
            case "6":
                cd6.setLayoutParams(layoutParamsBig);
                break;
            case "7":
                cd7.setLayoutParams(layoutParamsBig);
                break;
        }
        // The theme is saved before the restart so the new instance reads it in onCreate.
        sharedPreferenceService.writeString(this, "iot_theme", selected_theme);
        if (restartRequired.equals("R")) {
            //restart the activity to apply the changes
            sharedPreferenceService.writeString(this, "activity_restart", "T");
            // The intent targets this same class, so the screen relaunches itself.
            Intent intent = new Intent();
            intent.setClass(this, this.getClass());
            // Zero animations on both calls make the finish and relaunch look like an in-place
            // refresh.
            overridePendingTransition(0, 0);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        }
    }
}
