/*
 * Collects text chunks received for the notification tab into whole lines. Each finished line is
 * shown in a scrolling history and, in the full version, as a system notification. onCreateView
 * inflates the tab and stores its history and scroll views in static fields. It also creates the
 * notification channel on Android 8 and later, and in the free version loads a banner ad and shows
 * a purchase toast. The static notification_show reads those fields, so it needs onCreateView to
 * have run first; a partial line waits in old_data between calls.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class Notification extends Fragment {

    private static TextView notification_history;
    private static ScrollView notification_scroll;
    /**
     * Holds the text received since the last newline; it is emptied after each finished line.
     */
    private static String old_data = "";
    private toast_view toastView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tab_notification, container, false);
        notification_history = v.findViewById(R.id.notification_history);
        notification_scroll = v.findViewById(R.id.notification_scroll_view);
        toastView = new toast_view();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            requireContext().getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("Connect_Anduino", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        if (!Anduino_connect.full_version) {
            MobileAds.initialize(requireContext(), initializationStatus -> {

            });
            AdView mAdView = v.findViewById(R.id.adView_notification_tab);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            toastView.toastView(getActivity(), getResources().getString(R.string.purchase_required));
        }
        return v;
    }

    public static void notification_show(String data) {
        // A chunk ending in a newline completes the line, and only that last chunk is trimmed. For
        // example, "Tem" then "p 25\n" leaves old_data as "Tem" and then "Temp 25".
        if (data.endsWith("\n")) {
            old_data += data.trim();
            if (Anduino_connect.full_version) {
                Uri uri = null;
                try {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On Android 8 and later, the notification is shown only if a channel with this id
                // exists; onCreateView creates it.
                NotificationCompat.Builder nitifbuilder = new NotificationCompat.Builder(Anduino_connect.getContextOfApplication(), "Connect_Anduino")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(old_data))
                        .setSound(uri);
                NotificationManager notificManger = (NotificationManager) Anduino_connect.getContextOfApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificManger != null) {
                    // Reusing the same id makes each new line replace the previous notification
                    // instead of adding another.
                    notificManger.notify(0, nitifbuilder.build()); // 0 = notification ID
                }
            }
            // The history is appended in both the free and full versions; the scroll keeps the
            // newest line in view.
            notification_history.append(old_data + "\n");
            notification_scroll.fullScroll(View.FOCUS_DOWN);
            old_data = "";
        } else {
            old_data += data;
        }
    }

    /**
     * The lifecycle overrides below only call the superclass; the static views keep pointing at
     * the last inflated layout.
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
