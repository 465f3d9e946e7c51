/*
 * Shows the proximity sensor reading in a tab and, when Anduino_connect.reward_point is set, sends
 * each reading as a tagged line through send_interface. The fragment listens to the default
 * proximity sensor at the fastest rate between onResume and onPause, and it loads a banner ad when
 * the app is not the full version.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class proximity extends Fragment implements  SensorEventListener {

    //toast view
    private toast_view toastView;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private TextView proxi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.tab_proximity, container, false);
        proxi=view.findViewById(R.id.text_proximity);

        toastView = new toast_view();
        mSensorManager = (SensorManager)Anduino_connect.getContextOfApplication().getSystemService(Context.SENSOR_SERVICE);

        // getDefaultSensor returns null on a device without a proximity sensor; in that case no
        // readings arrive, so nothing is shown or sent.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // ad request and display ------------------------------------------
        if(!Anduino_connect.full_version){
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });
            AdView mAdView = view.findViewById(R.id.adView_proximity_tab);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if(!Anduino_connect.reward_point){
                toastView.toastView(getActivity(),getResources().getString(R.string.view_ad_required));
            }
        }

        return view;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // The distance is truncated to a whole number, for example 4.9 becomes 4, and that
            // integer is both shown and sent.
            int value=(int)sensorEvent.values[0];
            proxi.setText(String.valueOf(value));

            //start sending --------
            if(Anduino_connect.reward_point){
                // Each change sends one line, for example a reading of 5 goes out as "PX5\n".
                new send_interface().send("PX"+value+"\n");
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
    @Override
    public void onPause() {
        // Unregistering here and registering again in onResume limits readings, and so sending, to
        // the time this tab is resumed.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }
    @Override
    public void onResume() {
        mSensorManager.registerListener(this, mProximity,SensorManager.SENSOR_DELAY_FASTEST);
        super.onResume();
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
