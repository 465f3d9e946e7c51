/*
 * A tab with four seek bars for red, green, blue and intensity. Each bar maps its progress to min
 * + progress, shows that value in its label, and sends a command made of a letter, the value and a
 * newline through send_interface. All bars start disabled. enabling_function reads a stored
 * min/max pair for each channel and enables every bar whose pair is present and parses. Both
 * enabling and sending require Anduino_connect.reward_point. Without full_version, a banner ad is
 * loaded, and a toast appears when there is no reward. enabling_function runs in onCreateView and
 * again in onResume, so stored ranges are reread whenever the tab resumes.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.database.storage_request_handle;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class slider_option extends Fragment implements  SeekBar.OnSeekBarChangeListener{
    /**
     * Scratch value that each channel overwrites in turn; only the per-channel minimums are kept
     * for later use.
     */
    private int max;
    /**
     * Offsets added to seek bar progress in onProgressChanged. A channel keeps 0 until its stored
     * minimum parses.
     */
    private int min1 = 0,min2 = 0,min3 = 0,min4 = 0;
    private TextView redText, greenText, blueText, intensityText;
    private SeekBar redSeekBar, greenSeekBar, blueSeekBar, intensitySeekBar;
    toast_view toastView;
    public slider_option() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_slider_option,container,false);
        redText = view.findViewById(R.id.red_text);
        greenText = view.findViewById(R.id.green_text);
        blueText = view.findViewById(R.id.blue_text);
        intensityText = view.findViewById(R.id.led_intensity_text);
        redSeekBar = view.findViewById(R.id.red_seekBar);
        greenSeekBar = view.findViewById(R.id.green_seekBar);
        blueSeekBar = view.findViewById(R.id.blue_seekBar);
        intensitySeekBar = view.findViewById(R.id.led_intensity_seekBar);

        // Bars stay locked unless enabling_function finds a valid stored range for them.
        redSeekBar.setEnabled(false);
        greenSeekBar.setEnabled(false);
        blueSeekBar.setEnabled(false);
        intensitySeekBar.setEnabled(false);

        toastView = new toast_view();
        if(Anduino_connect.reward_point) {
            enabling_function();
        }

        if(!Anduino_connect.full_version) {
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });
            AdView mAdView = view.findViewById(R.id.adView_slider_option);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            if(!Anduino_connect.reward_point){
                // This toast appears only for users without full_version who also lack
                // reward_point. Their bars stay disabled.
                toastView.toastView(getActivity(), getResources().getString(R.string.view_ad_required));
            }
        }

        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        intensitySeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    /**
     * For each channel, reads its max and min from storage group 3 and sets the bar's range to max
     * - min. For example, redmin "10" and redmax "200" give setMax(190), so progress 0–190 maps to
     * values 10–200.
     */
    private void enabling_function(){
        String max_value = (new storage_request_handle()).storage_read_request(3, "redmax");
        String min_value = (new storage_request_handle()).storage_read_request(3,"redmin");
        // A channel is skipped when either stored value is empty. If parsing throws, the exception
        // is swallowed and the bar keeps its previous state.
        if(!max_value.equals("") && !min_value.equals("")){
            try {
                max = Integer.parseInt(max_value);
                min1 = Integer.parseInt(min_value);
                redSeekBar.setEnabled(true);
                redSeekBar.setMax(max - min1);
            }catch (Exception e){

            }
        }

        max_value = (new storage_request_handle()).storage_read_request(3, "greenmax");
        min_value = (new storage_request_handle()).storage_read_request(3,"greenmin");
        if(!max_value.equals("") && !min_value.equals("")){
            try {
                max = Integer.parseInt(max_value);
                min2 = Integer.parseInt(min_value);
                greenSeekBar.setEnabled(true);
                greenSeekBar.setMax(max - min2);
            }catch (Exception e){

            }
        }

        max_value = (new storage_request_handle()).storage_read_request(3, "bluemax");
        min_value = (new storage_request_handle()).storage_read_request(3,"bluemin");
        if(!max_value.equals("") && !min_value.equals("")){
            try {
                max = Integer.parseInt(max_value);
                min3 = Integer.parseInt(min_value);
                blueSeekBar.setEnabled(true);
                blueSeekBar.setMax(max - min3);
            }catch (Exception e){

            }
        }

        max_value = (new storage_request_handle()).storage_read_request(3, "intensitymax");
        min_value = (new storage_request_handle()).storage_read_request(3,"intensitymin");
        if(!max_value.equals("") && !min_value.equals("")){
            try {
                max = Integer.parseInt(max_value);
                min4 = Integer.parseInt(min_value);
                intensitySeekBar.setEnabled(true);
                intensitySeekBar.setMax(max - min4);
            }catch (Exception e){

            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        String command = "";
        // The bar is identified by comparing view IDs. If no ID matches, command stays empty.
        if(seekBar.getId() == redSeekBar.getId()){
            redText.setText(getString(R.string.text_red));
            redText.append(" - "+(min1+i));
            // For example, with min1 = 10 and progress 50, the label shows " - 60" and "R60\n" is
            // sent.
            command = "R"+(i+min1)+"\n";
        }else if(seekBar.getId() == greenSeekBar.getId()){
            greenText.setText(getString(R.string.text_green));
            greenText.append(" - "+(min2+i));
            command = "G"+(i+min2)+"\n";
        }else if(seekBar.getId() == blueSeekBar.getId()){
            blueText.setText(getString(R.string.text_blue));
            blueText.append(" - "+(min3+i));
            command = "B"+(i+min3)+"\n";
        }else if(seekBar.getId() == intensitySeekBar.getId()){
            intensityText.setText(getString(R.string.text_led_intensity));
            intensityText.append(" - "+(min4+i));
            command = "I"+(i+min4)+"\n";
        }
        if(Anduino_connect.reward_point) {
            (new send_interface()).send(command);
        }
    }

    /**
     * Values are sent on every progress step from onProgressChanged, so touch start and stop need
     * no handling.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        // Stored ranges are reapplied before super.onResume, so edits saved while this tab was
        // hidden take effect when it returns.
        if(Anduino_connect.reward_point) {
            enabling_function();
        }
        super.onResume();
    }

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
