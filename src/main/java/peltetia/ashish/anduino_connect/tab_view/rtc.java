/*
 * Shows a live clock and, once started, periodically sends the current time to the connected
 * device. Settings come from shared preferences: the send interval in milliseconds and a date
 * pattern, which is either a preset or, for "Custom", a separate stored pattern. set_sending_value
 * must run before get_time, because get_time builds the sending formatter from the stored pattern.
 * Two runnables repost themselves on one Handler: time_runner refreshes the on-screen clock and
 * time_sender transmits. onPause removes both runnables, and onResume re-reads the settings and
 * restarts only the clock.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class rtc extends Fragment {
    
    private final toast_view toastView=new toast_view();
    private TextView rtc_time, rtc_format;
    private Button stop;
    private shared_preference_service sharedPreferenceService;
    /**
     * Pattern used to build df1 and shown in the label. If the pattern is invalid, get_time
     * replaces it with the display pattern.
     */
    private String format;
    /**
     * df always uses the fixed display pattern for the on-screen clock; df1 uses the configured
     * pattern for the text that is sent.
     */
    private SimpleDateFormat df, df1;
    private final Handler mHandler=new Handler();
    private Calendar calendar;
    /**
     * Static, so every instance shares it. It is the postDelayed delay in milliseconds for both
     * the clock refresh and each send.
     */
    private static int interval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView=inflater.inflate(R.layout.tab_rtc,container,false);
        rtc_time=rootView.findViewById(R.id.rtc_time);
        rtc_format=rootView.findViewById(R.id.rtc_time_format);
        Button start = rootView.findViewById(R.id.start_sending);
        stop = rootView.findViewById(R.id.stop_sending);
        sharedPreferenceService =new shared_preference_service();

        // Must run before get_time so that format is set when df1 is created.
        set_sending_value();

        if(!Anduino_connect.full_version)   //Banner Ad
        {
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });
            AdView adView=rootView.findViewById(R.id.adView_rtc_tab);
            adView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            // Without reward_point the start button does nothing, so the user is told an ad must
            // be viewed first.
            if(!Anduino_connect.reward_point)toastView.toastView(getActivity(),getResources().getString(R.string.view_ad_required));
        }

        get_time();


        start.setOnClickListener(v -> {
            if(Anduino_connect.reward_point)
            {
                // Removing any pending sender first keeps a single send chain, so repeated taps do
                // not stack sends. The first send happens one interval after the tap, not at once.
                mHandler.removeCallbacks(time_sender);
                mHandler.postDelayed(time_sender,interval);
            }

        });

        // Stops only the sending chain; the clock keeps ticking.
        stop.setOnClickListener(v -> mHandler.removeCallbacks(time_sender));

        return rootView;
    }

    private void get_time() {

        calendar = Calendar.getInstance();
        df = new SimpleDateFormat("hh:mm:ss a dd-MM-yyyy", Locale.ENGLISH);
        // SimpleDateFormat rejects a bad pattern with an exception. The fallback also overwrites
        // format, so the label shows the pattern that is really used.
        try{
            df1 = new SimpleDateFormat(format, Locale.ENGLISH);
        }
        catch (Exception e)
        {
            toastView.toastView(getActivity(),"RTC format issue, please see help section.");
            format="hh:mm:ss a dd-MM-yyyy";
            df1=new SimpleDateFormat(format,Locale.ENGLISH);
        }

        rtc_time.setText(df.format(calendar.getTime()));
        rtc_format.setText(Anduino_connect.getContextOfApplication().getString(R.string.time_sent_format));
        // Label reads: the heading, the pattern, a literal backslash-n, a line break, then a
        // sample of the current time in that pattern.
        rtc_format.append(format+"\\n\n");
        rtc_format.append(df1.format(calendar.getTime()));
        // The first clock tick comes after 1000 ms; after that each tick reposts itself with
        // interval.
        mHandler.postDelayed(time_runner,1000);
    }

    private final Runnable time_runner = new Runnable() {
        @Override
        public void run() {
            calendar = Calendar.getInstance();
            rtc_time.setText(df.format(calendar.getTime()));
            // Reposts itself indefinitely; the chain ends only when onPause removes it.
            mHandler.postDelayed(this,interval);
        }
    };

    private final Runnable time_sender = new Runnable() {
        @Override
        public void run() {
            calendar =Calendar.getInstance();
            send_time(df1.format(calendar.getTime()));
            mHandler.postDelayed(this,interval);
        }
    };

    private void send_time(String time) {

        // reward_point is checked on every tick, so clearing it silences output while the runnable
        // keeps rescheduling. For example, pattern "HH:mm:ss" at 14:05:09 sends "T14:05:09\n".
        if(Anduino_connect.reward_point)new send_interface().send("T"+time+"\n");
    }

    private void set_sending_value() {

        // Defaults to "1000". An empty stored value also gives 1000 ms.
        String value=sharedPreferenceService.readString(getActivity(),"rtc_setting3","1000");
        if(!value.equals(""))
        {
            interval = Integer.parseInt(value);
        }
        else interval =1000;

        value=sharedPreferenceService.readString(getActivity(),"rtc_setting1","yyyy-MM-dd HH:mm:ss");
        // A stored choice of "Custom" means the real pattern is kept under rtc_setting2; any other
        // choice is itself the pattern.
        if(value.equals("Custom"))
        {
            format=sharedPreferenceService.readString(getActivity(),"rtc_setting2","yyyy-MM-dd HH:mm:ss");
        }
        else format=value;
    }


    @Override
    public void onResume() {
        // Re-reads settings so changes made on a settings screen take effect, then rebuilds both
        // formatters and restarts the clock.
        set_sending_value();
        get_time();
        super.onResume();
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(time_runner);
        // Sending does not restart on resume; the user must press start again.
        mHandler.removeCallbacks(time_sender);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
