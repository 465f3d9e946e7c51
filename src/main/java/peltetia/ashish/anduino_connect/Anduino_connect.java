/*
 * Runs the main screen: a tab bar of device-control fragments inside a navigation drawer, a
 * Bluetooth or USB serial link picked by a stored mode, and the paid full version plus a timed ad
 * reward. onCreate sets things up in a fixed order: theme, layout and drawer, permission and
 * network check, tabs, communication link, session and device id, then subscription state, a
 * delayed store-page check and ad setup. Purchase state moves from Play Billing and server replies
 * through handlePurchase, handlePurchaseData and updateUi into saveData and loadData. Those write
 * the static full_version and reward_point flags and the "ver", "server_ver" and "verify"
 * preferences. The reward countdown is time_runner on mHandler: ad callbacks add ticks, onPause
 * stops it and onResume restarts it.
 */
package peltetia.ashish.anduino_connect;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.account.login_event;
import peltetia.ashish.anduino_connect.appTheme.dark_light_theme;
import peltetia.ashish.anduino_connect.connection.bluetooth.bt_connection;
import peltetia.ashish.anduino_connect.connection.bluetooth.destroy_callback;
import peltetia.ashish.anduino_connect.connection.serial.Serial_communication;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.fetch_data.fetchAsyncData;
import peltetia.ashish.anduino_connect.fetch_data.get_json_data;
import peltetia.ashish.anduino_connect.security.deviceRootCheck;
import peltetia.ashish.anduino_connect.security.send_device_details;
import peltetia.ashish.anduino_connect.tab_view.Notification;
import peltetia.ashish.anduino_connect.tab_view.color_sensor;
import peltetia.ashish.anduino_connect.tab_view.graph_view;
import peltetia.ashish.anduino_connect.tab_view.gsm;
import peltetia.ashish.anduino_connect.tab_view.joystick;
import peltetia.ashish.anduino_connect.tab_view.location;
import peltetia.ashish.anduino_connect.tab_view.proximity;
import peltetia.ashish.anduino_connect.tab_view.rfid_nfc_card;
import peltetia.ashish.anduino_connect.tab_view.rtc;
import peltetia.ashish.anduino_connect.tab_view.save_view_data;
import peltetia.ashish.anduino_connect.tab_view.send_value;
import peltetia.ashish.anduino_connect.tab_view.sensor_option;
import peltetia.ashish.anduino_connect.tab_view.slider_option;
import peltetia.ashish.anduino_connect.tab_view.speech;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class Anduino_connect extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener {
    /**
     * Request code passed to requestPermissions in permission_check and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Becomes true once WRITE_EXTERNAL_STORAGE is granted, either already at permission_check or
     * after the user answers the request; nothing here sets it back to false.
     */
    public static boolean storage_permission;
    /**
     * Both come from the stored "connectivity_mode": "1" sets bluetooth_mode, "2" sets
     * serial_mode, and any other value leaves both false.
     */
    public static boolean serial_mode, bluetooth_mode;
    public static TextView textView_navigation;
    /**
     * Subscription product id requested in purchase_action and matched against the SkuDetails that
     * come back.
     */
    static final String SKU_PREMIUM_LATEST = "3_month_subscription_new";
    @SuppressLint("StaticFieldLeak")
    public static ImageView imageView_navigation;
    public static Context contextOfApplication;
    /**
     * position_tab is the TabLayout index given to the last enabled tab slot, and -1 before any
     * slot is placed; tab_position is the index of the tab the user last selected.
     */
    public static int position_tab, tab_position;
    /**
     * saveData and loadData always write full_version and reward_point together; reward_point is
     * also set while the reward countdown runs and cleared when it reaches zero.
     */
    public static boolean device_rooted, reward_point, full_version;
    /**
     * Connect entry of the drawer menu, looked up in onCreate once the drawer exists.
     */
    public static MenuItem item;
    DrawerLayout drawer;
    NavigationView navigationView;
    ActionBarDrawerToggle toggle;
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    shared_preference_service sharedPreferenceService;
    toast_view toastView;
    /**
     * Drawer entry whose title shows the remaining reward time in whole minutes.
     */
    MenuItem ad;
    get_json_data getJsonData;
    Intent intent;
    String url;
    /**
     * Set by handlePurchase and handlePurchaseData, and read by updateUi to decide whether to
     * grant the full version.
     */
    boolean mIsPremium = false;
    int numberOfTabs = 14;
    /**
     * tabs gets one enabled flag per slot from check_tabs, and tabPos is filled by setupTabLayout;
     * both start empty, because the capacity argument only preallocates.
     */
    ArrayList<Boolean> tabs = new ArrayList<>(numberOfTabs);
    ArrayList<Integer> tabPos = new ArrayList<>(numberOfTabs);
    /**
     * Remaining reward time in 10-second ticks, stored under "Ad_counter" so it survives restarts;
     * six ticks make one minute.
     */
    int ad_counter;
    /**
     * Created with the activity on the main thread, so time_runner runs on the UI thread and may
     * update the menu title.
     */
    Handler mHandler = new Handler();
    // Counts down the reward time in 10 second steps while a reward is active
    Runnable time_runner = new Runnable() {
        public void run() {
            // Each run takes one tick and stores the new count. Example: 30 ticks show "5 min";
            // the next run leaves 29, and 29 / 6 shows "4 min" because integer division rounds
            // down. At zero it does not post itself again and clears reward_point, so a later
            // reward can start a new countdown.
            ad_counter--;
            sharedPreferenceService.writeInt(Anduino_connect.this, "Ad_counter", ad_counter);
            if (ad_counter == 0) {
                reward_point = false;
            } else mHandler.postDelayed(time_runner, 10000);
            try {
                // ad is null if the menu item could not be found; errors here are swallowed so the
                // countdown itself keeps going.
                ad.setTitle(getString(R.string.View_reward) + "\t\t\t" + ad_counter / 6 + " min");
            } catch (Exception ignored) {

            }
        }
    };
    /**
     * A tab fragment is created only when setupTabLayout finds its slot enabled, and stays null
     * otherwise; tab19 and tab20 fill slots 12 and 13.
     */
    private send_value tab1;
    private slider_option tab2;
    private joystick tab3;
    private sensor_option tab4;
    private graph_view tab5;
    private location tab6;
    private rtc tab7;
    private color_sensor tab8;
    private Notification tab9;
    private rfid_nfc_card tab10;
    private proximity tab11;
    private speech tab12;
    private gsm tab19;
    private save_view_data tab20;
    /**
     * Holds the most recently built dialog so onDestroy can dismiss it; each new dialog replaces
     * the reference.
     */
    AlertDialog bld;
    TabLayout tabLayout;
    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;
    private BillingClient billingClient;
    bt_connection bluetooth_connection;

    /**
     * Returns the application context that onCreate stores, or null if no instance of this
     * activity has been created yet in the process.
     */
    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    public static ImageView getImageView_navigation() {
        return imageView_navigation;
    }

    /**
     * The night mode is chosen before super.onCreate and setContentView so the layout is inflated
     * with that mode. The order of the later steps matters: getAllWidgets must find tabLayout
     * before it is used, and the menu items are looked up only after the drawer is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        dark_light_theme dark_light_theme = new dark_light_theme();
        if (dark_light_theme.isNightModeEnabled(this))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anduino_connect);

        // Kept in a static field for getContextOfApplication; the application context outlives
        // this activity, unlike the activity itself.
        contextOfApplication = getApplicationContext();

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer =  findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        sharedPreferenceService = new shared_preference_service();
        toastView = new toast_view();
        getJsonData = new get_json_data();
        constant constant = new constant();
        url = constant.getaccountActivity_url();

        navigationView = findViewById(R.id.nav_option);
        textView_navigation = navigationView.getHeaderView(0)
                .findViewById(R.id.logged_mail_id);
        imageView_navigation = navigationView.getHeaderView(0).findViewById(R.id.nav_header_image);
        // Tapping the drawer header opens the account screen through its intent action.
        navigationView.getHeaderView(0).setOnClickListener(v -> startActivity(new Intent("login_account_activity")));
        navigationView.setNavigationItemSelectedListener(this);

        permission_check();
        getAllWidgets();
        // The listener is bound before setupTabLayout adds tabs, so when TabLayout selects the
        // first added tab on its own, setCurrentTabFragment runs and shows that fragment at
        // launch.
        bindWidgetsWithAnEvent();
        setupTabLayout();
        item = navigationView.getMenu().findItem(R.id.action_connect);
        ad = navigationView.getMenu().findItem(R.id.action_view_ad);
        // Runs after the menu lookups, so the link is started once the drawer items exist.
        check_communication_method();

        sharedPreferenceService = new shared_preference_service();
        toastView = new toast_view();

        // A stored session id other than "NA" is copied into constant.session_id; "NA" means there
        // is none, and the stored account preferences are cleared.
        String session_id = sharedPreferenceService.readString(this, "session_id", "NA");
        if (!session_id.equals("NA")) constant.session_id = session_id;
        else sharedPreferenceService.clearAccountPreference(this);
        new login_event().login(this);

        // A stored id is reused. When none is stored ("NA"), ANDROID_ID is read and saved only if
        // it is longer than ten characters; otherwise "NA" is saved and kept, so the next launch
        // tries again.
        constant.device_id = sharedPreferenceService.readString(this, "device_id", "NA");
        if (constant.device_id.equals("NA")) {
            constant.device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (constant.device_id.length() > 10)
                sharedPreferenceService.writeString(this, "device_id", constant.device_id);
            else {
                sharedPreferenceService.writeString(this, "device_id", "NA");
                constant.device_id = "NA";
            }
        }
        new send_device_details().sendDetails(this, sharedPreferenceService.readString(this, "username", "NA"), constant.device_id);

        // base_key is cached in this activity's private preferences. The default "aa" means no key
        // has been fetched yet, so subscription_check fetches it, stores it and passes it to
        // appbilling_check. Any other stored value is used directly on later launches, including
        // the "N" that subscription_check stores when its request gets no usable reply.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        String base_key = pref.getString("base_key", "aa");
        if (!base_key.equals("aa"))
            appbilling_check(base_key);
        else {
            subscription_check loading = new subscription_check();
            loading.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The store-page check runs once, 4 seconds after launch, on the AsyncTask thread pool;
        // cancelling the timer inside its own task ends the timer thread after that single run.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                whats_new_update_check whats_new_update_check = new whats_new_update_check(Anduino_connect.this::updateDisplay);
                whats_new_update_check.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 4000);

        MobileAds.initialize(this, initializationStatus -> { });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the stored reward ticks each time the activity becomes visible, before onResume
        // decides whether to restart the countdown.
        ad_counter = sharedPreferenceService.readInt(this, "Ad_counter", 0);
    }

    /**
     * The stored mode defaults to "1". Bluetooth starts bt_connection on the thread pool and
     * starts the destroy_callback service, ignoring any error from starting it. Serial cancels a
     * Bluetooth task left from an earlier call, then opens the USB link. Any other value starts no
     * link.
     */
    private void check_communication_method() {
        String connectivity_mode = sharedPreferenceService.readString(this, "connectivity_mode", "1");
        bluetooth_mode = connectivity_mode.equals("1");
        serial_mode = connectivity_mode.equals("2");
        switch (connectivity_mode) {
            case "1":
                bluetooth_connection = new bt_connection(this);
                bluetooth_connection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    startService(new Intent(getBaseContext(), destroy_callback.class));
                } catch (Exception ignored) { }
                break;
            case "2":
                if (bluetooth_connection != null) {
                    try {
                        bluetooth_connection.cancel(true);
                    } catch (Exception ignored) {

                    }
                }
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                new Serial_communication().Serial_comm(usbManager);
                break;
        }
    }

    private void getAllWidgets() {
        tabLayout = findViewById(R.id.tabs);
    }

    // tabPos maps each tab slot to its position in the TabLayout; 100 marks a hidden tab
    private void setupTabLayout() {
        // tabPos starts as 14 copies of 100. Each enabled slot k inserts its TabLayout index at
        // position k, which pushes the remaining 100s right, so entries before k are already final
        // when slot k is handled. Example with slots 0 and 2 enabled and slot 1 hidden:
        // [0,100,...], then inserting 1 at position 2 gives [0,100,1,100,...], so slot 1 reads 100
        // and slot 2 reads 1. The list ends up longer than 14, but only positions 0 to 13 are
        // read.
        tabPos.addAll(Collections.nCopies(numberOfTabs, 100));
        position_tab = -1;
        // check_tabs must fill tabs before the slot checks below read it.
        check_tabs();
        if (tabs.get(0)) {
            tabPos.add(0, ++position_tab);
            tab1 = new send_value();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section1).toUpperCase()));
        }
        if (tabs.get(1)) {
            tabPos.add(1, ++position_tab);
            tab2 = new slider_option();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section2).toUpperCase()));
        }
        if (tabs.get(2)) {
            tabPos.add(2, ++position_tab);
            tab3 = new joystick();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section3).toUpperCase()));
        }
        if (tabs.get(3)) {
            tabPos.add(3, ++position_tab);
            tab4 = new sensor_option();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section4).toUpperCase()));
        }
        if (tabs.get(4)) {
            tabPos.add(4, ++position_tab);
            tab5 = new graph_view();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section5).toUpperCase()));
        }
        if (tabs.get(5)) {
            tabPos.add(5, ++position_tab);
            tab6 = new location();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section6).toUpperCase()));
        }
        if (tabs.get(6)) {
            tabPos.add(6, ++position_tab);
            tab7 = new rtc();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section7).toUpperCase()));
        }
        if (tabs.get(7)) {
            tabPos.add(7, ++position_tab);
            tab8 = new color_sensor();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section8).toUpperCase()));
        }
        if (tabs.get(8)) {
            tabPos.add(8, ++position_tab);
            tab9 = new Notification();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section9).toUpperCase()));
        }
        if (tabs.get(9)) {
            tabPos.add(9, ++position_tab);
            tab10 = new rfid_nfc_card();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section10).toUpperCase()));
        }
        if (tabs.get(10)) {
            tabPos.add(10, ++position_tab);
            tab11 = new proximity();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section11).toUpperCase()));
        }
        if (tabs.get(11)) {
            tabPos.add(11, ++position_tab);
            tab12 = new speech();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section12).toUpperCase()));
        }
        if (tabs.get(12)) {
            tabPos.add(12, ++position_tab);
            tab19 = new gsm();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section19).toUpperCase()));
        }
        if (tabs.get(13)) {
            tabPos.add(13, ++position_tab);
            tab20 = new save_view_data();
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.title_section20).toUpperCase()));
        }
    }

    /**
     * With full_version set, each of the 14 slots reads its own stored flag ("tab1" to "tab12",
     * then "tab19" and "tab20"), and a missing flag means shown; otherwise all 14 are shown.
     * full_version here is whatever the static held before this onCreate reaches loadData, which
     * is false in a new process.
     */
    private void check_tabs() {
        if (full_version) {
            tabs.add(0, sharedPreferenceService.readBoolean(this, "tab1", true));
            tabs.add(1, sharedPreferenceService.readBoolean(this, "tab2", true));
            tabs.add(2, sharedPreferenceService.readBoolean(this, "tab3", true));
            tabs.add(3, sharedPreferenceService.readBoolean(this, "tab4", true));
            tabs.add(4, sharedPreferenceService.readBoolean(this, "tab5", true));
            tabs.add(5, sharedPreferenceService.readBoolean(this, "tab6", true));
            tabs.add(6, sharedPreferenceService.readBoolean(this, "tab7", true));
            tabs.add(7, sharedPreferenceService.readBoolean(this, "tab8", true));
            tabs.add(8, sharedPreferenceService.readBoolean(this, "tab9", true));
            tabs.add(9, sharedPreferenceService.readBoolean(this, "tab10", true));
            tabs.add(10, sharedPreferenceService.readBoolean(this, "tab11", true));
            tabs.add(11, sharedPreferenceService.readBoolean(this, "tab12", true));
            tabs.add(12, sharedPreferenceService.readBoolean(this, "tab19", true));
            tabs.add(13, sharedPreferenceService.readBoolean(this, "tab20", true));
        } else tabs.addAll(Collections.nCopies(numberOfTabs, true));
    }

    /**
     * Every selection stores the index in tab_position and swaps in the matching fragment;
     * reselecting a tab does nothing.
     */
    private void bindWidgetsWithAnEvent() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tab_position = tab.getPosition();
                setCurrentTabFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Turns a TabLayout index back into its slot by checking tabPos in slot order. Hidden slots
     * hold 100, which no real index reaches with at most 14 tabs. Only slots 0, 4, 8, 9, 12 and 13
     * set constant.TAB_VAL; the other slots leave the previous value in place.
     */
    private void setCurrentTabFragment(int tabPosition) {
        if (tabPosition == tabPos.get(0)) {
            constant.TAB_VAL = 1;
            replaceFragment(tab1);
        } else if (tabPosition == tabPos.get(1)) {
            replaceFragment(tab2);
        } else if (tabPosition == tabPos.get(2)) {
            replaceFragment(tab3);
        } else if (tabPosition == tabPos.get(3)) {
            replaceFragment(tab4);
        } else if (tabPosition == tabPos.get(4)) {
            constant.TAB_VAL = 5;
            replaceFragment(tab5);
        } else if (tabPosition == tabPos.get(5)) {
            replaceFragment(tab6);
        } else if (tabPosition == tabPos.get(6)) {
            replaceFragment(tab7);
        } else if (tabPosition == tabPos.get(7)) {
            replaceFragment(tab8);
        } else if (tabPosition == tabPos.get(8)) {
            constant.TAB_VAL = 9;
            replaceFragment(tab9);
        } else if (tabPosition == tabPos.get(9)) {
            constant.TAB_VAL = 10;
            replaceFragment(tab10);
        } else if (tabPosition == tabPos.get(10)) {
            replaceFragment(tab11);
        } else if (tabPosition == tabPos.get(11)) {
            replaceFragment(tab12);
        } else if (tabPosition == tabPos.get(12)) {
            constant.TAB_VAL = 11;
            replaceFragment(tab19);
        } else if (tabPosition == tabPos.get(13)) {
            constant.TAB_VAL = 20;
            replaceFragment(tab20);
        }
    }

    /**
     * Replaces whatever fragment is in R.id.container with an open transition; commit schedules
     * the transaction rather than running it immediately.
     */
    public void replaceFragment(Fragment someFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, someFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Each drawer entry opens its screen through an intent action or a class name; the drawer
     * closes after any entry, and returning true marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_connect:
                // If neither mode is set, because the stored mode is not recognised, the Bluetooth
                // connect screen opens.
                if (bluetooth_mode) {
                    intent = new Intent("connect");
                    startActivity(intent);
                } else if (serial_mode) {
                    intent = new Intent("serial_communication_display");
                    startActivity(intent);
                } else {
                    intent = new Intent("connect");
                    startActivity(intent);
                }
                break;
            case R.id.action_setting:
                intent = new Intent();
                intent.setClassName(this, "peltetia.ashish.anduino_connect.settings.setting");
                startActivity(intent);
                break;
            case R.id.action_feedback:
                // If the package lookup throws, version falls back to the "unknown" string and
                // code stays 0.
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    toastView.toastView(this, getString(R.string.toast_message_6));
                }
                String version = getString(R.string.unknown);
                int code = 0;
                if (packageInfo != null) {
                    version = packageInfo.versionName;
                    code = packageInfo.versionCode;
                }
                String os = "Version SDK : " + Build.VERSION.SDK_INT + "\n"
                        + "Version code: " + Build.VERSION.CODENAME + "\n"
                        + "Version release: " + Build.VERSION.RELEASE + "\n"
                        + "Product : " + Build.PRODUCT + "\n"
                        + "Brand : " + Build.BRAND + "\n"
                        + "Model : " + Build.MODEL + "\n"
                        + "Manufacturer : " + Build.MANUFACTURER;
                // The mailto URI carries the subject and the device details body as query
                // parameters, and ACTION_VIEW hands it to a mail app.
                Uri data = Uri.parse("mailto:" + getString(R.string.mail_id)
                        + "?subject=" + getString(R.string.feedback)
                        + "\n" + getString(R.string.app_name)
                        + "\nVersion: " + version
                        + "\nCode: " + code
                        + "&body=" + os + "\n\n\n\n");
                intent = new Intent(Intent.ACTION_VIEW, data);
                startActivity(intent);
                break;
            case R.id.action_rate_us:
                // Opens the store app through the market: scheme; if no activity handles it,
                // startActivity throws and the web store page opens instead.
                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goMarket);
                } catch (Exception e) {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" +
                                    getPackageName())));
                }
                break;
            case R.id.action_view_ad:
                loadRewardedVideoAd();
                break;
            case R.id.action_refresh:
                // Refresh cancels the Bluetooth task if one exists; in serial mode
                // bluetooth_connection can be null, and that exception is caught. It then finishes
                // and restarts this activity with no animation, which runs the whole onCreate
                // setup again.
                try {
                    bluetooth_connection.cancel(true);
                } catch (NullPointerException ignored) {
                }
                overridePendingTransition(0, 0);
                finish();
                intent = new Intent(this, Anduino_connect.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.action_purchase:
                intent = new Intent("under_construction");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.action_share:
                try {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String shareMessage = getString(R.string.app_share_text) + "\n";
                    shareMessage = shareMessage + getString(R.string.app_playstore_address);
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    // The chooser lets the user pick the sharing app; any exception while building
                    // or starting it shows a toast instead.
                    startActivity(Intent.createChooser(intent, getString(R.string.share_with_your_friend)));
                } catch (Exception ignored) {
                    toastView.toastView(this, getString(R.string.toast_message_7));
                }
                break;

            case R.id.action_help:
                intent = new Intent("help");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.action_aboutus:
                intent = new Intent("about_us");
                startActivity(intent);
                break;
            case R.id.action_IoT:
                intent = new Intent("under_construction");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request's answer is handled. storage_permission is set when the first
        // result is granted and a new check confirms it; an empty result array, as from a
        // cancelled request, changes nothing.
        if (requestCode == MY_PERMISSIONS_REQUEST)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                if (hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    storage_permission = true;
    }

    private void permission_check() {
        String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (!hasPermissions(this, writeStorage))
            ActivityCompat.requestPermissions(this, new String[]{writeStorage}, MY_PERMISSIONS_REQUEST);
        else
            if (hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            storage_permission = true;

        // Separately from storage, a message dialog with no buttons is shown when there is no
        // active network or it is not connected; isFinishing guards the show.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = true;
        if (activeNetwork == null || !activeNetwork.isConnected()) isConnected = false;

        if (!isConnected) {
            bld = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.askdata))
                    .create();
            if (!isFinishing()) bld.show();
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install time, and also when
     * context or permissions is null or the list is empty; otherwise it returns false at the first
     * permission that is not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * loadData runs first, so full_version and reward_point come from preferences even when no
     * billing connection follows. The connection is made only when the fetched key contains the
     * marker and the package name has the expected prefix. A successful setup then queries the
     * subscription purchase history.
     */
    public void appbilling_check(String base_key) {
        loadData();
        if (base_key.contains("QEFAAOCAQ8A") && getPackageName().startsWith("peltetia.ashish")) {

            billingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billing) {
                    if (billing.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, list) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                for (PurchaseHistoryRecord purchase : list) {

                                }
                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        }
    }

    void purchase_dialog() {
        // The dialog cannot be cancelled. OK starts purchase_action, and any exception it throws
        // shows the purchase error alert instead; Cancel just closes the dialog.
        bld = new AlertDialog.Builder(this).setTitle(getString(R.string.app_subscription))
                .setMessage(getString(R.string.app_subscription_detail))
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    try {
                        purchase_action();
                    } catch (Exception ignored) {
                        alert(getString(R.string.error_purchase));
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), null)
                .create();
        bld.setCancelable(false);
        if (!isFinishing()) bld.show();
    }

    void purchase_action() {
        // Needs a stored mail id other than "NA". It builds a new billing client and connects it.
        // On success it asks for details of SKU_PREMIUM_LATEST and launches the purchase flow for
        // the matching entry; the result arrives at the listener built here.
        if (!sharedPreferenceService.getMailId(this).equals("NA")) {

            billingClient = BillingClient.newBuilder(this)
                    .setListener(this)
                    .enablePendingPurchases()
                    .setListener((billingResult, list) -> {

                        // An OK result with a list sends each purchase to handlePurchase; a
                        // cancel, an already-owned item and any other code only show a toast.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            toastView.toastView(this, "User cancelled");

                        } else if (billingResult.getResponseCode() ==
                                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            toastView.toastView(this, "Subscription already owned");
                        } else {
                            toastView.toastView(this, "Something went wrong");
                        }
                    }).build();
            // Set before the connection starts so handlePurchase has it when it acknowledges; each
            // acknowledgement result, success or not, runs updateUi again.
            acknowledgePurchaseResponseListener = billingResult -> updateUi();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<String> skuList = new ArrayList<>();
                        skuList.add(SKU_PREMIUM_LATEST);

                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                        billingClient.querySkuDetailsAsync(params.build(), (billingResult1, list) -> {

                            if (list != null) {
                                for (SkuDetails skuDetails : list) {
                                    if (SKU_PREMIUM_LATEST.equals(skuDetails.getSku())) {
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build();
                                        billingClient.launchBillingFlow(Anduino_connect.this, flowParams);
                                    }
                                }
                            }

                        });

                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });

        } else {
            alert1(getString(R.string.no_account));
        }
    }

    void handlePurchaseData(Purchase purchase) {
        // Sends the purchase to the server as a "logPurchase" request. A reply with error "false"
        // and data "I" withdraws the full version: "verify" goes to 0, "server_ver" to false and
        // "ver" to false, and the UI updates.
        JSONObject purchaseData = new JSONObject();
        try {
            purchaseData.put("requestType", "logPurchase");
            purchaseData.put("userName", sharedPreferenceService.getUserName(this));
            purchaseData.put("orderId", purchase.getOrderId());
            purchaseData.put("purchaseTime", String.valueOf(purchase.getPurchaseTime()));
            purchaseData.put("signature", purchase.getSignature());
            purchaseData.put("payload", purchase.getDeveloperPayload());
            purchaseData.put("token", purchase.getPurchaseToken());
            purchaseData.put("itemType", "subs");
            purchaseData.put("packageName", purchase.getPackageName());
            purchaseData.put("purchaseState", purchase.getPurchaseState());
            purchaseData.put("purchaseStatus", purchase.getAccountIdentifiers());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // constant.jsonObject is one shared static slot; handlePurchase and updateUi also put
        // their own request bodies there just before starting their fetchAsyncData.
        constant.jsonObject = purchaseData;

        fetchAsyncData fetchAsyncData = new fetchAsyncData(response -> {
            getJsonData.set_json(response);
            if (getJsonData.get_response_data("error").equals("false")) {
                if (getJsonData.get_response_data("data").equals("I")) {
                    SharedPreferences shared = getSharedPreferences("verify", MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = shared.edit();
                    editor1.putInt("verify", 0);
                    editor1.apply();
                    sharedPreferenceService.writeBoolean(this, "server_ver", false);
                    saveData(0);
                    mIsPremium = false;
                    updateUi();
                }
            }
        });
        // The server reply arrives later through the callback, after the local branch below and
        // its updateUi have already run.
        fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST");
        if (SKU_PREMIUM_LATEST.equals(purchase.getSkus()) && purchase.getOrderId().contains("GPA.")) {
            mIsPremium = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        } else {
            SharedPreferences shared = getSharedPreferences("verify", MODE_PRIVATE);
            SharedPreferences.Editor editor1 = shared.edit();
            editor1.putInt("verify", 0);
            editor1.apply();
            sharedPreferenceService.writeBoolean(this, "server_ver", false);
            saveData(0);
            mIsPremium = false;
        }
        updateUi();
    }

    void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are handled here; any other state, such as pending, is ignored.
        // The purchase goes to the server as "newPurchase" and the reply is ignored. "server_ver"
        // is set to true before updateUi, so loadData accepts "ver" on later launches.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            alert(getString(R.string.purchase_complete));
            if (purchase.getOrderId().contains("GPA.")) {
                updateUi();
            }
            JSONObject purchaseData = new JSONObject();
            try {
                purchaseData.put("requestType", "newPurchase");
                purchaseData.put("userName", sharedPreferenceService.getUserName(this));
                purchaseData.put("orderId", purchase.getOrderId());
                purchaseData.put("purchaseTime", String.valueOf(purchase.getPurchaseTime()));
                purchaseData.put("signature", purchase.getSignature());
                purchaseData.put("payload", purchase.getDeveloperPayload());
                purchaseData.put("token", purchase.getPurchaseToken());
                purchaseData.put("itemType", "subs");
                purchaseData.put("packageName", purchase.getPackageName());
                purchaseData.put("purchaseState", purchase.getPurchaseState());
                purchaseData.put("sku", purchase.getSkus());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            constant.jsonObject = purchaseData;

            fetchAsyncData fetchAsyncData = new fetchAsyncData(response -> {

            });
            fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST");
            sharedPreferenceService.writeBoolean(this, "server_ver", true);
            mIsPremium = true;
            updateUi();

            // Only purchases not yet acknowledged are acknowledged, using the billing client built
            // in purchase_action.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Turns mIsPremium into the full_version flag. On a rooted device, the full version is granted
     * only after the server has confirmed the purchase, and the menu then shows or hides the
     * reward and purchase entries to match.
     */
    public void updateUi() {

        if (mIsPremium) {
            // The root result is cached as "T" or "F"; "NA" means no check has run yet, so
            // deviceRootCheck is constructed and whatever device_rooted then holds is stored.
            String root = sharedPreferenceService.readString(this, "root_check", "NA");
            if (root.equals("NA")) {
                new deviceRootCheck();
                sharedPreferenceService.writeString(this, "root_check", device_rooted ? "T" : "F");

            } else device_rooted = sharedPreferenceService.readString(this, "root_check", "NA")
                    .equals("T");

            // "verify" equal to 1 means the server confirmed the purchase; any other value,
            // including the default 0, counts as not confirmed.
            int server_ver = getSharedPreferences("verify", MODE_PRIVATE).getInt("verify", 0);
            boolean server_ver_boolean = server_ver == 1;

            // Rooted devices need the server to confirm the purchase first
            if (device_rooted && !server_ver_boolean) {
                // The full version stays off while the check runs. A reply with data "A" sets
                // "verify" to 1 and the toast asks for a restart, so a later updateUi takes the
                // saveData(1) branch.
                saveData(0);

                JSONObject verify = new JSONObject();
                try {
                    verify.put("requestType", "verifyPurchase");
                    verify.put("userName", sharedPreferenceService.getUserName(this));
                    verify.put("orderId", sharedPreferenceService.readString(this, "orderID", "NA"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                constant.jsonObject = verify;
                fetchAsyncData fetchAsyncData = new fetchAsyncData(response -> {
                    getJsonData.set_json(response);
                    if (getJsonData.get_response_data("error").equals("false")) {
                        if (getJsonData.get_response_data("data").equals("A")) {
                            toastView.toastView(this, "Subscription verified, restart application");
                            SharedPreferences shared = getSharedPreferences("verify", MODE_PRIVATE);
                            SharedPreferences.Editor editor = shared.edit();
                            editor.putInt("verify", 1);
                            editor.apply();
                        }
                    }
                });
                fetchAsyncData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, "POST");
            } else saveData(1);

        } else {
            // Without premium the full version is cleared, and on a rooted device the confirmation
            // is reset so a later purchase has to be confirmed again.
            saveData(0);
            if (device_rooted) {
                SharedPreferences shared = getSharedPreferences("verify", MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putInt("verify", 0);
                editor.apply();
            }
        }
        // The reward and purchase entries are hidden only while full_version is true, and shown
        // again whenever it is false.
        if (full_version) {
            navigationView.getMenu().findItem(R.id.action_view_ad).setVisible(false);
            navigationView.getMenu().findItem(R.id.action_purchase).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.action_view_ad).setVisible(true);
            navigationView.getMenu().findItem(R.id.action_purchase).setVisible(true);
        }
    }

    void alert(String s) {
        // A message with a single OK button; it cannot be cancelled, so the user has to tap OK.
        bld = new AlertDialog.Builder(this).setMessage(s)
                .setNeutralButton(getString(R.string.ok), null).setCancelable(false)
                .create();
        if (!isFinishing()) bld.show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

    public void saveData(int i) {
        // 1 grants the full version and any other value clears it; both static flags are set and
        // "ver" is stored. Clearing reward_point also lets onResume or a new reward start the
        // countdown again.
        reward_point = full_version = (i == 1);
        sharedPreferenceService.writeBoolean(this, "ver", full_version);
    }

    void loadData() {
        // "ver" counts only while "server_ver" is true, and "server_ver" defaults to true when
        // never written. Example: "server_ver" false with "ver" true gives false; both true give
        // true.
        boolean b1 = sharedPreferenceService.readBoolean(this, "server_ver", true);
        boolean b = false;
        if (b1) b = sharedPreferenceService.readBoolean(this, "ver", false);
        reward_point = full_version = b;
    }

    @Override
    public void onDestroy() {
        // Dismisses only the dialog held in bld; the update prompt in updateDisplay is a local
        // dialog and is not tracked here.
        if (bld != null)
            bld.dismiss();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Removing the runner means reward time is used up only while this screen is in the
        // foreground; overridePendingTransition(0, 0) turns off the transition animation.
        if (mHandler != null) mHandler.removeCallbacks(time_runner);
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        // The countdown restarts only when ticks remain and reward_point shows no run in progress;
        // removeCallbacks first makes sure there is never a second copy queued. Setting
        // reward_point stops a reward grant from posting another runner.
        if (!reward_point && ad_counter > 0) {
            mHandler.removeCallbacks(time_runner);
            mHandler.postDelayed(time_runner, 10000);
            reward_point = true;
        }
        try {
            // Refreshes the title on every resume, so the minutes match the ticks reloaded in
            // onStart.
            ad.setTitle(getString(R.string.View_reward) + "\t\t\t" + ad_counter / 6 + " min");
        } catch (Exception ignored) {

        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Receives the store-page texts; either may be empty when that page could not be read. It
     * chooses among an update prompt, a what's-new dialog and a rating prompt, and the update
     * prompt returns early so the other two are skipped on that run.
     */
    void updateDisplay(String whats_new, String update_msg) {
        String version_name = "";
        int version_code = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            toastView.toastView(this, getString(R.string.toast_message_6));
        } catch (NullPointerException ex) {
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                toastView.toastView(this, getString(R.string.toast_message_6));
            }
        }
        if (packageInfo != null) {
            version_name = packageInfo.versionName;
            version_code = packageInfo.versionCode;
        }
        try {
            // "update" holds the newest version seen. Example: installed 1.2, nothing stored and
            // an empty text gives "1.2", so no prompt; a stored "1.2" and a text of "1.3" stores
            // "1.3" and prompts. When the text is empty, the stored value is used.
            String str = sharedPreferenceService.readString(this, "update", "NA");
            if (str != null) {
                if (str.equals("NA")) {
                    if (!update_msg.equals("")) sharedPreferenceService.writeString(this, "update", update_msg);
                    else {
                        sharedPreferenceService.writeString(this, "update", version_name);
                        update_msg = version_name;
                    }
                } else if (!str.equals(update_msg)) {
                    if (!update_msg.equals("")) {
                        sharedPreferenceService.writeString(this, "update", update_msg);
                    } else update_msg = str;
                } else update_msg = str;

                // A version older than the installed one, such as one stored before an app update,
                // asks for no update.
                if (!update_msg.equals(version_name) && !older_version(update_msg, version_name)) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.update_message))
                            .setMessage(getString(R.string.update_message3))
                            .setNegativeButton("UPDATE", null)
                            .create();
                    // The click handler is replaced once the dialog shows, so tapping UPDATE opens
                    // the store while the dialog, which cannot be cancelled, stays up; the default
                    // button handler would have closed it.
                    alertDialog.setOnShowListener(dialog -> {
                        Button button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        button.setOnClickListener(view -> {
                            final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                startActivity(goMarket);
                            } catch (Exception e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        });
                    });
                    alertDialog.setCancelable(false);
                    if (!isFinishing()) alertDialog.show();
                    // Returning here keeps the what's-new and rating dialogs from stacking on top
                    // of the update prompt.
                    return;
                }
            }
            if (whats_new != null) {
                // Shown once per installed version code, because "new" stores the code that was
                // last shown; replacing ". " with ".\n" puts each sentence on its own line.
                if (sharedPreferenceService.readInt(this, "new", 0) != version_code && !whats_new.equals("")) {
                    whats_new = whats_new.trim().replace(". ", ".\n");
                    bld = new AlertDialog.Builder(this).setTitle(getString(R.string.whats_new))
                            .setMessage(whats_new)
                            .setNeutralButton(getString(R.string.ok), null).create();
                    if (!isFinishing()) bld.show();
                    sharedPreferenceService.writeInt(this, "new", version_code);
                }
            }
            // "rate_count" goes up by one on each run that reaches here while "rate_command" is 0.
            // Runs with counts 0 to 4 store 1 to 5, and the next run sees 5 and shows the prompt.
            int rate_entry_count = sharedPreferenceService.readInt(this, "rate_count", 0);
            int rate_command = sharedPreferenceService.readInt(this, "rate_command", 0);
            if (rate_command == 0) {
                if (rate_entry_count >= 5) {
                    // Never and Rate now set "rate_command" to 1, so the prompt never returns;
                    // Later only resets the count, so the prompt comes back after five more runs.
                    bld = new AlertDialog.Builder(this).setTitle(getString(R.string.rate_us))
                            .setMessage("If you loved this app then please take a minute and rate us 5 star to help us grow.")
                            .setNeutralButton(getString(R.string.never), (dialog, which) -> {
                                sharedPreferenceService.writeInt(this, "rate_count", 0);
                                sharedPreferenceService.writeInt(this, "rate_command", 1);
                            })
                            .setNegativeButton(getString(R.string.later), (dialog, which) ->
                                    sharedPreferenceService.writeInt(this, "rate_count", 0))
                            .setPositiveButton(getString(R.string.rate_now), (dialog, which) -> {
                                sharedPreferenceService.writeInt(this, "rate_count", 0);
                                sharedPreferenceService.writeInt(this, "rate_command", 1);
                                final Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                final Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                                goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                try {
                                    startActivity(goMarket);
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                }
                            }).create();
                    bld.setCancelable(false);
                    if (!isFinishing()) bld.show();

                } else sharedPreferenceService.writeInt(this, "rate_count", rate_entry_count + 1);

            }
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /** True when version a is older than b, comparing their dot-separated numbers in turn. */
    private static boolean older_version(String a, String b) {
        // Compares part by part and decides at the first part that differs, as numbers. Example:
        // "1.2.10" against "1.2.9" compares 10 with 9, so it is not older; "1.2" against "1.2.1"
        // matches on both shared parts.
        String[] x = a.split("\\."), y = b.split("\\.");
        try {
            for (int i = 0; i < Math.min(x.length, y.length); i++)
                if (!x[i].equals(y[i])) return Integer.parseInt(x[i]) < Integer.parseInt(y[i]);
            // When every shared part matches, the shorter version is the older one, so "1.2" is
            // older than "1.2.1".
            return x.length < y.length;
        } catch (NumberFormatException e) {
            // Any part that is not a number gives false, so updateDisplay still prompts unless the
            // two strings are equal.
            return false;
        }
    }

    /**
     * Runs right after a rewarded ad loads. Earning the reward adds 30 ticks, 300 seconds or 5
     * minutes; a failure to show falls back to an interstitial.
     */
    public void showRewardVideo() {
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                mRewardedAd = null;
                show_alternate_reward();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Ad objects are used once, so the reference is cleared after the ad closes or
                // fails and the next request loads a new one.
                mRewardedAd = null;
                super.onAdDismissedFullScreenContent();
            }
        });
        if (mRewardedAd != null) {
            mRewardedAd.show(this, rewardItem -> {
                toastView.toastView(this, getString(R.string.toast_reward_active));
                // Ticks add to the time left: 12 remaining plus 30 gives 42, shown as 42 / 6 = "7
                // min".
                ad_counter += 30;
                sharedPreferenceService.writeInt(this, "Ad_counter", ad_counter);
                // Posted only when no countdown runs; a second runner would take two ticks every
                // 10 seconds.
                if (!reward_point) {
                    mHandler.postDelayed(time_runner, 10000);
                    reward_point = true;
                }
                try {
                    ad.setTitle(getString(R.string.View_reward) + "\t\t\t" + ad_counter / 6 + " min");
                } catch (Exception ignored) {

                }

            });
        } else show_alternate_reward();
    }

    /**
     * Each tap loads a new rewarded ad and shows it once it loads; a load failure or an exception
     * thrown by load falls back to show_alternate_reward.
     */
    public void loadRewardedVideoAd() {
        try {
            RewardedAd.load(this, getString(R.string.reward_ad_unit_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    mRewardedAd = rewardedAd;
                    showRewardVideo();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    mRewardedAd = null;
                    show_alternate_reward();
                }
            });
        } catch (Exception e) {
            show_alternate_reward();
        }
    }

    private void show_alternate_reward() {
        // InterstitialAd.load returns before its callback runs, so the code after it works with
        // whatever mInterstitialAd held before this call. A newly loaded ad is kept for a later
        // call.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                        toastView.toastView(Anduino_connect.this,
                                getString(R.string.toast_error_loading_ad));
                    }
                });
        // The callbacks attach only when an ad from an earlier load is held; a failure to show
        // only shows a toast.
        if (mInterstitialAd != null) mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                toastView.toastView(Anduino_connect.this, getString(R.string.toast_error_loading_ad));
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // The ad is cleared as soon as it shows, and the reward of 18 ticks (180 seconds,
                // 3 minutes) is granted then rather than when the ad is closed.
                mInterstitialAd = null;
                toastView.toastView(Anduino_connect.this, getString(R.string.toast_reward_active));
                ad_counter += 18;
                sharedPreferenceService.writeInt(Anduino_connect.this, "Ad_counter", ad_counter);
                if (!reward_point) {
                    mHandler.postDelayed(time_runner, 10000);
                    reward_point = true;
                }
                try {
                    ad.setTitle(getString(R.string.View_reward) + "\t\t\t" + ad_counter / 6 + " min");
                } catch (Exception ignored) {

                }
            }
        });
        if (mInterstitialAd != null) {
            mInterstitialAd.show(Anduino_connect.this);
        } else {
            // With no earlier ad in hand, the user only sees the loading error toast.
            toastView.toastView(Anduino_connect.this, getString(R.string.toast_error_loading_ad));
        }
    }

    void alert1(String s) {
    }

    /**
     * Carries the two store-page texts from whats_new_update_check to updateDisplay.
     */
    public interface AsyncResult {
        void onstring(String whats_new, String update_msg);
    }

    /**
     * A static nested class holds no hidden reference to the activity; it reaches it only through
     * the callback it is given.
     */
    @SuppressLint("StaticFieldLeak")
    public static class whats_new_update_check extends AsyncTask<String, Void, String> {
        private final AsyncResult callback;
        private String whats_new, update_msg;

        public whats_new_update_check(AsyncResult callback) {
            whats_new = "";
            update_msg = "";
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The system property "anduino.store" can replace the page URL; the request times
                // out after 10 seconds.
                Document mDocument = Jsoup.connect(System.getProperty("anduino.store", "https://play.google.com/store/apps/details?id=peltetia.ashish.anduino_connect&hl=en"))
                        .timeout(10000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get();
                // Both texts are found through the page's element layout; any exception, including
                // one from a layout that does not match, is caught and leaves the empty strings,
                // which updateDisplay treats as no news.
                whats_new = mDocument.getElementsMatchingText("What's New").parents().last().nextElementSibling().child(0).text();
                update_msg = mDocument.getElementsMatchingText("Current Version").last().parent().children().get(1).text();
            } catch (Exception ignored) {
            }
            return "";
        }

        /**
         * Runs on the main thread, which lets the callback show dialogs.
         */
        protected void onPostExecute(String result) {
            callback.onstring(whats_new, update_msg);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class subscription_check extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... strings) {
            // "N" is what comes back for any exception or any HTTP status other than 200.
            String response = "N";
            try {
                constant constant = new constant();
                URL url = new URL(constant.getSubscription_check());
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("req", "0");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(getPostDataString(postDataParams));
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Every line gets a trailing newline, which onPostExecute removes with
                        // trim.
                        sb.append(line).append("\n");
                    }
                    in.close();
                    response = sb.toString();
                }
            } catch (Exception ignored) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The trimmed reply is stored as "base_key" even when it is "N", so later launches
            // skip this request and go straight to appbilling_check.
            result = result.trim();
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = pref.edit();
            preferencesEditor.putString("base_key", result);
            preferencesEditor.apply();
            appbilling_check(result);
        }

        /**
         * Builds a URL-encoded form body from the JSON keys, joined by "&"; for {"req":"0"} it
         * gives "req=0".
         */
        private String getPostDataString(JSONObject params) throws Exception {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            Iterator<String> itr = params.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = params.get(key);
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value.toString(), "UTF-8"));
            }
            return result.toString();
        }
    }
}
