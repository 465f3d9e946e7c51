/*
 * Runs the system speech recogniser from a button and handles its answer in onActivityResult. The
 * first result is shown in the text view. Only when Anduino_connect.reward_point is true is it
 * also sent through send_interface with a trailing newline. Outside the full version the tab also
 * loads a banner ad and, without reward_point, shows a toast.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.util.ArrayList;

/**
 * Speech tab: asks the system recogniser for words, shows the best match and, when reward_point
 * is set, sends it as "<words>\n".
 */
public class speech extends Fragment {

    /**
     * Identifies the recogniser's answer in onActivityResult.
     */
    private static final int SPEECH_REQUEST = 12;
    private TextView speech_text;
    private toast_view toastView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_speech, container, false);
        speech_text = view.findViewById(R.id.speech_text);
        Button speech_button = view.findViewById(R.id.speech_button);

        // Created once per view and used by both toasts below.
        toastView = new toast_view();

        speech_button.setOnClickListener(v -> {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            try {
                startActivityForResult(intent, SPEECH_REQUEST);
            } catch (Exception e) {
                toastView.toastView(getActivity(), "Speech recognition is not available");
            }
        });

        // ad request and display ------------------------------------------
        if (!Anduino_connect.full_version) {
            // The completion callback does nothing; the ad request below does not wait for it.
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });
            AdView mAdView = view.findViewById(R.id.adView_speech);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if (!Anduino_connect.reward_point) {
                toastView.toastView(getActivity(), getResources().getString(R.string.view_ad_required));
            }
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed recognitions, and results with no data, are ignored.
        if (requestCode == SPEECH_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (result != null && !result.isEmpty()) {
                // The recogniser lists its matches best first.
                String words = result.get(0);
                speech_text.setText(words);
                //start sending --------
                if (Anduino_connect.reward_point) {
                    // The text is shown even when sending is skipped.
                    new send_interface().send(words + "\n");
                }
            }
        }
    }
}
