/*
 * Shows a live camera preview with a crosshair drawn over its centre, and lets other code show a
 * toast or send a colour string through static methods. onCreateView binds the colour views and
 * reads the colour format setting into the static color_format. It also asks for camera permission
 * if not yet granted, and the outcome is kept in camera_permission. With permission, each onResume
 * opens the camera and adds the preview and crosshair views to the frame; each onPause removes
 * them and releases the camera. In the free version a banner ad is loaded, with a toast when no
 * reward is held.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.tab_view.helper_files.camera_view.CameraPreview;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class color_sensor extends Fragment {

    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Static so code outside the fragment can read the format and write to the colour views; they
     * keep the values from the last onCreateView.
     */
    public static String color_format;
    public static TextView color_display, color_display_text;
    private static toast_view toastView;
    private Camera mCamera;
    private Camera c;
    private FrameLayout preview;
    private shared_preference_service sharedPreferenceService;
    /**
     * Read in onResume and onPause; it stays false until a grant is seen in onCreateView or
     * onRequestPermissionsResult, so nothing is opened or released without it.
     */
    private boolean camera_permission = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_color_sensor, container, false);

        color_display = v.findViewById(R.id.color_display);
        color_display_text = v.findViewById(R.id.color_data_text);
        preview = v.findViewById(R.id.camera_preview);
        toastView = new toast_view();
        sharedPreferenceService = new shared_preference_service();
        // Defaults to "RGBA" when the setting was never stored.
        color_format = sharedPreferenceService.readString(getActivity(), "color_setting1", "RGBA");



        if (ContextCompat.checkSelfPermission(Anduino_connect.getContextOfApplication(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_REQUEST_CODE);
        }else{
            camera_permission = true;
        }

        if(!Anduino_connect.full_version) {
            MobileAds.initialize(requireContext(), initializationStatus -> {

            });
            AdView mAdView = v.findViewById(R.id.adView_color_sensor);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // to display toasts
            if(!Anduino_connect.reward_point) {
                toastView.toastView(getActivity(), getResources().getString(R.string.view_ad_required));
            }
        }
        return v;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // An empty result array, as when the request is cancelled, counts as denied.
            camera_permission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
    }


    private Camera getCameraInstance() {
        // Camera.open() with no argument opens the first back-facing camera; the result is also
        // kept in c so onPause can release it.
        c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            toastView.toastView(Anduino_connect.getContextOfApplication(),"Camera not available");
        }
        // returns null if camera is unavailable
        return c;
    }
    // ========================================= CANVAS VIEW ============================
    class CanvasView extends View {
        private final Paint paint = new Paint();
        public CanvasView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setColor(Color.BLACK);
            // The centre comes from the preview frame, not this view. For a 400 by 600 frame, the
            // ring of radius 20 sits at (200, 300). The arms run from 5 px off centre out to 35 px
            // (down, right) or 40 px (up, left), so they start inside the ring.
            canvas.drawCircle(preview.getWidth()/2f, preview.getHeight()/2f, 20, paint);
            canvas.drawLine(preview.getWidth()/2f, preview.getHeight()/2f+5, preview.getWidth()/2f, preview.getHeight()/2f+35, paint);
            canvas.drawLine(preview.getWidth()/2f, preview.getHeight()/2f-5, preview.getWidth()/2f, preview.getHeight()/2f-40, paint);
            canvas.drawLine(preview.getWidth()/2f-5, preview.getHeight()/2f, preview.getWidth()/2f-40, preview.getHeight()/2f, paint);
            canvas.drawLine(preview.getWidth()/2f+5, preview.getHeight()/2f, preview.getWidth()/2f+35, preview.getHeight()/2f, paint);
        }
    }
    @Override
    public void onResume() {
        // Views are added on every resume, and onPause removes them all, so the frame holds a
        // single preview and crosshair at a time.
        if (camera_permission) {
            // Create an instance of Camera
            mCamera = getCameraInstance();
            // Create our Preview view and add it to the preview frame.
            CameraPreview mPreview = new CameraPreview(getActivity(), mCamera);
            preview.addView(mPreview);
            // Canvas View
            CanvasView canvasView = new CanvasView(getActivity());
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            preview.addView(canvasView, lp);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Guarded by the same flag as onResume, since without permission nothing was added or
        // opened.
        if (camera_permission) {
            preview.removeAllViews();
            if (mCamera != null) mCamera.release();
            if (c != null) c.release();
        }
        super.onPause();
    }
    /**
     * Uses the toast helper stored by the last onCreateView; if there is none yet, the exception
     * is dropped and nothing is shown.
     */
    public static void toasts(String message){
        try{
            toastView.toastView(Anduino_connect.getContextOfApplication(),message);
        }catch (Exception ignored){}
    }

    public static void send_color(String color){
        // Colours are sent only while a reward is held, each as one line ending in a newline.
        if(Anduino_connect.reward_point) {
            send_interface sendInterface = new send_interface();
            sendInterface.send(color + "\n");
        }
    }


}
