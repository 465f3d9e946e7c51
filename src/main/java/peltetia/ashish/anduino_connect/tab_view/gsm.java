/*
 * Shows SMS traffic in a shared text log and forwards the text of incoming messages through
 * send_interface. onCreateView sets up the static log view, the ad banner and a fixed notice. The
 * static receive method and the SmsListener receiver write into that same static view, so it must
 * be set before either runs. Lines passed to receive are logged with "> ", and the parts of
 * received messages with "< ". SmsListener rebuilds messages from the broadcast's PDUs and, when
 * reward_point is set, sends the joined body.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class gsm extends Fragment {

    private static  final String phoneNumber="0";
    private static  String sms_data="";
    private static final boolean sms_permission=false;

    private static final int    MY_PERMISSIONS_REQUEST = 1;

    /**
     * Static and replaced on each onCreateView; used for the ad prompt.
     */
    static toast_view toastView;

    /**
     * Static, so receive and SmsListener, which have no fragment instance, can append to the log
     * of the last created view.
     */
    private static TextView gsm_message;

    private  SmsListener smsListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_gsm, container, false);
        gsm_message=view.findViewById(R.id.gsm_message);

        toastView=new toast_view();

        ///////////////ads//////////////
        if (!Anduino_connect.full_version) {
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });

            AdView mAdView = view.findViewById(R.id.adView_gsm);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if (!Anduino_connect.reward_point) {
                toastView.toastView(getActivity(), this.getResources().getString(R.string.view_ad_required));
            }
        }

        // This notice is the first line written to the log each time the view is created.
        gsm_message.append("> This feature is not available in the official version due to play store policy change.\n");

        return  view;
    }


    /**
     * Returns false at the first permission not granted. It returns true when all are granted, on
     * API levels below 23, or when context or permissions is null; an empty list also gives true.
     */
    public static boolean hasPermissions(Context context,String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The text is logged trimmed, with a "> " prefix, and only when full_version or reward_point
     * is set; otherwise it is dropped without a trace.
     */
    public static void receive(String sms){
        if (Anduino_connect.full_version||Anduino_connect.reward_point){
            gsm_message.append("> "+sms.trim()+"\n");
        }
    }

    /**
     * Static nested receiver with a public no-argument constructor, so the framework can create it
     * without a gsm instance.
     */
    public static class SmsListener extends BroadcastReceiver {

        public SmsListener(){

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
             String str="";

            // An intent without extras is ignored entirely.
            if (extras != null) {
                try {
                    SmsMessage[] smsMessages=null;
                    // The "pdus" extra holds one byte array per message part, and each is decoded
                    // in order.
                    Object[] smsExtra = (Object[]) extras.get("pdus");
                    if (smsExtra!=null){
                        smsMessages = new SmsMessage[smsExtra.length];
                        for (int i = 0; i < smsMessages.length; i++) {
                            smsMessages[i] = SmsMessage.createFromPdu((byte[]) smsExtra[i]);
                            smsMessages[i].getDisplayOriginatingAddress();
                            // The parts' bodies are joined, so str holds the whole text.
                            str+= smsMessages[i].getDisplayMessageBody();
                            // Each part gets its own "< " line in the log, while str collects the
                            // parts without separators.
                            gsm_message.append("< "+smsMessages[i].getDisplayMessageBody()+"\n");
                        }
                    }



                    // Sends only when the text is non-empty and reward_point is set. What is
                    // sent is the whole text plus a newline.
                    if (!str.equals("")){
                        if (Anduino_connect.reward_point) {
                            send_interface send_interface=new send_interface();
                            send_interface.send(str+"\n");
                        }
                    }




                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * This and the remaining lifecycle overrides only call super.
     */
    @Override
    public void onResume() {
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
