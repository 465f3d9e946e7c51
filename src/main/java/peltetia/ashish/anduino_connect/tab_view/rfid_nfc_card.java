/*
 * Reports whether the device has NFC, offers to open the NFC settings when it is off, and starts
 * the activity for the "getcard" action to read cards. Card details arrive through the static
 * nfc_setting_data, which appends them to the history list, shows the latest ID and, when
 * constant.TAB_VAL is 10 and reward_point is set, sends the ID through send_interface. The views
 * are kept in static fields so that this static method can reach the views of the most recently
 * created tab.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class rfid_nfc_card extends Fragment {

    //for nfc reader
    private static TextView has_nfc;
    private static TextView list_history;
    private static ScrollView nfc_scroll;
    private NfcAdapter mAdapter;
    private final toast_view toastView = new toast_view();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.tab_rfid_nfc_card, container, false);

        //for nfc reader
        has_nfc=view.findViewById(R.id.has_nfc);
        list_history=view.findViewById(R.id.list_history);
        nfc_scroll=view.findViewById(R.id.nfc_scroll_view);
        // The system service can be null, and the manager can have no default adapter; in either
        // case mAdapter stays null and the tab reports no NFC.
        NfcManager manager = (NfcManager) Anduino_connect.getContextOfApplication().getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            mAdapter = manager.getDefaultAdapter();
        }
        // no nfc available
        if (mAdapter == null) {
            has_nfc.setText(R.string.device_not_nfc);
        } else {
            // yes nfc available
            has_nfc.setText(getResources().getString(R.string.device_has_nfc));
            // The dialog only offers the settings screen: OK tries the NFC settings page, falls
            // back to the wireless settings if that launch throws, and shows an error toast if
            // both fail, while Cancel just closes the dialog.
            if ((!mAdapter.isEnabled())) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setMessage(R.string.nfc_disabled);
                dialog.setPositiveButton(android.R.string.ok, (paramDialogInterface, paramInt) -> {
                    try{
                        Intent setnfc = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                        startActivity(setnfc);
                    }
                    catch (Exception e){
                        try {
                            Intent setNfc = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            startActivity(setNfc);
                        }
                        catch (Exception e1){
                            toastView.toastView(getActivity(),getResources().getString(R.string.error_enabling_nfc));
                        }
                    }
                });
                dialog.setNeutralButton(android.R.string.cancel, (paramDialogInterface, i) -> {
                });
                dialog.show();
            }
            // Started on every view creation when an adapter exists, whether it is enabled or not,
            // and without waiting for the answer to the dialog.
            Intent startnfc=new Intent("getcard");
            startActivity(startnfc);
        }
        // ad request and display ------------------------------------------
        if(!Anduino_connect.full_version){
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });
            AdView mAdView = view.findViewById(R.id.adView_nfc_tab);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            if(!Anduino_connect.reward_point){
                toastView.toastView(getActivity(),getResources().getString(R.string.view_ad_required));
            }
        }

        return view;
    }

    /**
     * Needs onCreateView to have run first, since the static views are null before that. Spaces
     * are removed from the ID before sending, and trim then clears other leading or trailing
     * whitespace, so "04 A1 B2" is sent as "ID04A1B2\n", while the shown ID and the history keep
     * the spaces.
     */
    public static void nfc_setting_data(String ID,String tech,String data) {
        list_history.append("\n\n"+Anduino_connect.getContextOfApplication().getString(R.string.card_id)+ID+"\n"+Anduino_connect.getContextOfApplication().getString(R.string.technologies)+tech+data);
        has_nfc.setText(Anduino_connect.getContextOfApplication().getString(R.string.card_id));
        has_nfc.append(ID);
        nfc_scroll.post(() -> nfc_scroll.fullScroll(ScrollView.FOCUS_DOWN));
        String clear=ID.replace(" ","");
        clear=clear.trim();
        if(constant.TAB_VAL==10&&Anduino_connect.reward_point){
            sending_card_id(clear);
        }
    }

    private static void sending_card_id(String id){
        new send_interface().send("ID"+id+"\n");
    }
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
