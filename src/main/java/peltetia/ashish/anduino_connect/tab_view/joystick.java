/*
 * Turns joystick movement into short text commands. onCreateView binds four labels, loads four
 * enable flags through checkJoystickValues, and registers a move listener. The listener normalises
 * x and y, shows all four values and passes them to sendValues. sendValues sends "A", "P", "X" or
 * "Y" plus the value and a newline, but only for values that are enabled and changed, and only
 * while reward_point is set. The old_* fields record the last values. onResume reloads the flags,
 * so settings changed elsewhere take effect when the tab is shown again.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.tab_view.helper_files.joystickviewhelper.JoystickView;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class joystick extends Fragment {
    private TextView angletext;
    private TextView strengthtext;
    private TextView xaxis,yaxis;

    private JoystickView j;
    private shared_preference_service sharedPreferenceService;
    /**
     * Enable flags for angle, strength, x and y, in that order; they decide which values
     * sendValues may send.
     */
    private boolean scb1,scb2,scb3,scb4;

    /**
     * Last values seen by sendValues, compared against so that unchanged values are not resent.
     */
    private  int old_angle=0,old_strength=0,old_x=0,old_y=0;

    private toast_view toastView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_joystick, container, false);

        angletext =view.findViewById(R.id.angle);
        strengthtext =view.findViewById(R.id.strength);
        xaxis =view.findViewById(R.id.X_axis);
        yaxis =view.findViewById(R.id.Y_axis);

        sharedPreferenceService=new shared_preference_service();
        toastView=new toast_view();

        checkJoystickValues();

        // Instantiate a JoyStick handler to get joystick events
        j = (JoystickView) view.findViewById(R.id.joystick);
        j.setOnMoveListener((angle, strength,x,y) -> {
            // A quarter of the screen width in pixels, used as the divisor that turns raw offsets
            // into percentages.
            int check_x=Anduino_connect.getContextOfApplication().getResources().getDisplayMetrics().widthPixels/4;


            // Zero strength forces x and y to 0, so a released stick reports 0 whatever the raw
            // offsets are.
            if (strength==0){
                x=0;
                y=0;
            }else {
                // scale raw offsets to a percentage of a quarter screen width
                x=x*100/check_x;
                // On a 1080-pixel-wide screen check_x is 270, so a raw offset of 135 becomes
                // 135*100/270 = 50; integer division truncates toward zero.
                y=y*100/check_x;

            }

            angletext.setText(String.valueOf(angle));
            strengthtext.setText(String.valueOf(strength));
            xaxis.setText(String.valueOf(x));
            yaxis.setText(String.valueOf(y));


            // The scaled x and y are what get sent and stored for the next comparison.
            sendValues(angle,strength,x,y);

        });

        ///////////////ads//////////////
        if (!Anduino_connect.full_version) {
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });

            AdView mAdView = view.findViewById(R.id.adView_joystick);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if (!Anduino_connect.reward_point) {
                toastView.toastView(getActivity(), this.getResources().getString(R.string.view_ad_required));
            }
        }

        return view;
    }

    private  void sendValues(int angle,int strength,int x,int y){
        // Without reward_point nothing is sent and the old values stay frozen. The first move
        // after it is set therefore sends every enabled value that differs from those frozen
        // values.
        if(Anduino_connect.reward_point) {
            if (scb1) {
                // For example, two moves both at angle 90 send "A90" once.
                if (old_angle!=angle) {
                    send_interface send_interface = new send_interface();
                    send_interface.send("A" + angle + "\n");
                }
            }
            if (scb2) {
                if (old_strength!=strength) {
                    send_interface send_interface = new send_interface();
                    send_interface.send("P" + strength + "\n");
                }
            }
            if (scb3) {
                if (old_x!=x) {
                    send_interface send_interface = new send_interface();
                    send_interface.send("X" + x + "\n");
                }
            }
            if (scb4) {
                if (old_y!=y) {
                    send_interface send_interface = new send_interface();
                    send_interface.send("Y" + y + "\n");
                }
            }

            // All four values are recorded even when their flags are off. A flag turned on later
            // sends nothing until its value changes from the last recorded one.
            old_angle=angle;
            old_strength=strength;
            old_x=x;
            old_y=y;
        }
    }

    /**
     * Each key defaults to true, so a missing setting enables that value.
     */
    private  void checkJoystickValues(){
        scb1= sharedPreferenceService.readBoolean(getActivity(),"joystick_angle",true);
        scb2= sharedPreferenceService.readBoolean(getActivity(),"joystick_power",true);
        scb3= sharedPreferenceService.readBoolean(getActivity(),"joystick_x",true);
        scb4= sharedPreferenceService.readBoolean(getActivity(),"joystick_y",true);
    }





    @Override
    public void onResume() {
        // Flags are reloaded before super.onResume, so the next move uses the current settings.
        checkJoystickValues();
        super.onResume();

    }

    /**
     * This and the remaining lifecycle overrides only call super.
     */
    @Override
    public void onPause() {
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
