/*
 * Shows fused-provider location fixes and GNSS satellite data in a tab and, when
 * Anduino_connect.reward_point is set, sends the selected fields as tagged text lines through
 * send_interface. set_sending_value loads the interval, priority, field flags and speed unit from
 * shared preferences, and createLocationRequest copies the interval and priority into
 * mLocationRequest. The start button checks location settings and permission, then starttracking
 * subscribes mLocationCallback and the satellite callback; the stop button and onPause unsubscribe
 * both. The static tracking flag lets onResume subscribe again after a pause, and each fix is
 * appended to the static location_data history string.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * Location tab: streams fused-provider fixes to the screen and, when reward_point is set, sends
 * the enabled fields through send_interface. It also lists GPS satellites from the GnssStatus
 * callback (Android 7 and later).
 */
public class location extends Fragment {

    private toast_view toastView;
    private TextView location_history;
    private TextView latitude;
    private TextView longitude;
    private Button start_tracking;
    private Button stop_tracking;
    private Button show_location_history;
    private ScrollView location_history_scrollView;
    private shared_preference_service sharedPreferenceService;

    private LinearLayout satellite_layout;
    private TextView azimuth;
    private TextView elevation;
    private TextView snr;
    private TextView pnr;
    private TextView count;
    private TextView InUse_fix;
    private Button show_satellite;

    //sending setting
    private static int interval;
    private static int priority;
    /**
     * Static, like the settings and field flags, so the value outlives this fragment instance: a
     * new instance created while tracking is true starts updates in its own onResume without a
     * button press.
     */
    private static boolean tracking=false;


    private static boolean isLatitude;
    private static boolean isLongitude;
    private static boolean isAltitude;
    private static boolean isSpeed;
    private static boolean isAccuracy;
    private static boolean isBearing;
    private static boolean isUtc_time;


    /**
     * When true, each location callback rewrites location_history and scrolls it to the end; the
     * history button sets it and the satellite button clears it.
     */
    private boolean show_auto_history=false;
    /**
     * Static, so the collected history survives the view and the fragment being recreated; this
     * code only appends to it, one four-line record per fix.
     */
    private static String location_data="";
    private String latitude_data="";
    private String longitude_data="";
    private String accuracy_data="";
    private String altitude_data="";
    private String utc_time_data="";
    private String speed_data="";
    private String bearing_data="";
    /**
     * Multiplier applied to Location.getSpeed(), which is in metres per second; for example 10 m/s
     * with the km/h factor 3.6 becomes 36.0, and speed_format_text is the unit label written into
     * the history.
     */
    private double speed_format=1;
    private String speed_format_text="m/s";

    private FusedLocationProviderClient mFusedLocationClient;
    private static final int MY_PERMISSIONS_REQUEST=1;

    private LocationRequest mLocationRequest;

    /**
     * Request code for the location-settings resolution dialog; the result of that dialog is
     * delivered to the activity under this code.
     */
    private static final int REQUEST_CHECK_SETTINGS =199;

    /**
     * Stays null until starttracking runs, and it is assigned before gnssCallback is created, so
     * whenever gnssCallback is non-null this is non-null too, which the stop and pause paths rely
     * on.
     */
    private LocationManager locationManager = null;
    private GnssStatus.Callback gnssCallback;


    /**
     * One result can carry several batched fixes: each fix overwrites the *_data strings and adds
     * its own history record, so after the loop the strings hold the last fix. For example, a
     * result with three fixes adds three records but sends each enabled field only once.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            for (Location location : locationResult.getLocations()) {

                latitude_data=String.valueOf(location.getLatitude());
                longitude_data=String.valueOf(location.getLongitude());
                accuracy_data=String.valueOf(location.getAccuracy());
                altitude_data=String.valueOf(location.getAltitude());
                bearing_data=String.valueOf(location.getBearing());
                speed_data=String.valueOf(location.getSpeed()*speed_format);
                utc_time_data=String.valueOf(location.getTime());

                latitude.setText(latitude_data);
                longitude.setText(longitude_data);
                location_data=location_data.concat("Latitude: "+location.getLatitude()+" -- Longitude: "+location.getLongitude()+"\n"+
                        "Altitude: "+altitude_data+"\n"+"Speed: "+speed_data+" "+speed_format_text+"\n"+
                        "Accuracy: "+accuracy_data+" -- Bearing: "+bearing_data+"\n"+"UTC Time: "+utc_time_data+"\n");
            }
            if(show_auto_history){
                location_history.setText(location_data);
                location_history_scrollView.post(() -> location_history_scrollView.fullScroll(ScrollView.FOCUS_DOWN));
            }
            // start location sending from here
            if(Anduino_connect.reward_point){
                // sending_location reads the *_data fields set in the loop above, so it has to run
                // after the loop.
                sending_location();
            }

        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.tab_location, container, false);

        // geting the location info and send view
        location_history=view.findViewById(R.id.location_history);
        latitude=view.findViewById(R.id.latitude);
        longitude=view.findViewById(R.id.longitude);
        start_tracking=view.findViewById(R.id.start_sending);
        stop_tracking=view.findViewById(R.id.stop_tracking);
        show_location_history=view.findViewById(R.id.show_history);

        //  viewing satellite info
        azimuth=view.findViewById(R.id.satellite_connected_azimuth);
        elevation=view.findViewById(R.id.satellite_connected_elevation);
        pnr=view.findViewById(R.id.satellite_connected_pnr);
        snr=view.findViewById(R.id.satellite_connected_snr);
        satellite_layout=view.findViewById(R.id.satellite_history);
        count=view.findViewById(R.id.satellite_count);
        InUse_fix=view.findViewById(R.id.satellite_connected_fix);
        show_satellite=view.findViewById(R.id.show_satellite);

        location_history_scrollView =view.findViewById(R.id.location_history_scroll_view);
        sharedPreferenceService=new shared_preference_service();
        toastView = new toast_view();

        // Has to run before createLocationRequest so the request gets the stored interval and
        // priority rather than the static fields' earlier values, which are zero on first use.
        set_sending_value();

        location_history.setMovementMethod(new ScrollingMovementMethod());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(Anduino_connect.getContextOfApplication());

        createLocationRequest();

        // Every press first runs the settings check, even when already tracking; that check
        // completes asynchronously and is not awaited, so updates can be requested while location
        // is still switched off. When neither fine nor coarse permission is held, only fine is
        // requested and tracking does not start on this press; otherwise starttracking runs and
        // tracking is set, so later presses only repeat the settings check.
        start_tracking.setOnClickListener(v -> {
            displayLocationSettingsRequest(Anduino_connect.getContextOfApplication().getApplicationContext());
            if(!tracking){
                if (ActivityCompat.checkSelfPermission(Anduino_connect.getContextOfApplication(), ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Anduino_connect.getContextOfApplication(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Reached only when neither permission is held, so on Android 6 and later with
                    // a non-null context hasPermissions is false and the request is made; below
                    // Android 6 it returns true and nothing is requested.
                    if (!hasPermissions(Anduino_connect.getContextOfApplication())) {
                        requestPermissions(new String[]{ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                    }
                } else {
                    starttracking();
                    tracking=true;
                }
            }
        });
        // Clears tracking as well, so the start button works again and onResume no longer
        // subscribes; gnssCallback is still null when no satellite callback was created, as below
        // Android 7.
        stop_tracking.setOnClickListener(v -> {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            if (gnssCallback != null) locationManager.unregisterGnssStatusCallback(gnssCallback);
            tracking=false;
        });

        // Both panels start hidden; the two buttons below switch between them, so at most one is
        // visible at a time.
        location_history.setVisibility(View.GONE);
        satellite_layout.setVisibility(View.GONE);

        show_location_history.setOnClickListener(v -> {
            show_auto_history=true;
            // Fills the panel with all history collected so far, including fixes that arrived
            // while it was hidden.
            location_history.setText(location_data);
            satellite_layout.setVisibility(View.GONE);
            location_history.setVisibility(View.VISIBLE);
        });

        show_satellite.setOnClickListener(v -> {
            show_auto_history=false;
            satellite_layout.setVisibility(View.VISIBLE);
            location_history.setVisibility(View.GONE);
        });

        // ad request and display ------------------------------------------
        if(!Anduino_connect.full_version){
            // Without the full version the banner ad is loaded, and without reward_point the user
            // is also told an ad is needed; reward_point is what gates all sending in this tab.
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });
            AdView mAdView = view.findViewById(R.id.adView_location_tab);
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
     * Reloads the sending settings from shared preferences into the static fields and the
     * speed-unit fields; it runs from onCreateView and from every onResume.
     */
    private void set_sending_value(){
        // setting up value for updating frequency
        String data=sharedPreferenceService.readString(getActivity(),"location_setting1","1000");
        // An empty stored interval falls back to 1000 ms; any other value is parsed as
        // milliseconds, and a non-numeric one would throw NumberFormatException.
        if(!data.equals("")){
            interval=Integer.parseInt(data);
        }
        else{
            interval=1000;
        }


        // initial setting
        isLatitude=sharedPreferenceService.readBoolean(getActivity(),"location_latitude",true);
        isLongitude=sharedPreferenceService.readBoolean(getActivity(),"location_longitude",true);
        isAltitude=sharedPreferenceService.readBoolean(getActivity(),"location_altitude",false);
        isSpeed=sharedPreferenceService.readBoolean(getActivity(),"location_speed",false);
        isAccuracy=sharedPreferenceService.readBoolean(getActivity(),"location_accuracy",false);
        isBearing=sharedPreferenceService.readBoolean(getActivity(),"location_bearing",false);
        isUtc_time=sharedPreferenceService.readBoolean(getActivity(),"location_utc_time",false);

        // priority setting
        String priority_name=sharedPreferenceService.readString(getActivity(),"location_setting2","1");

        // The default "1" and any unknown name give high accuracy.
        switch (priority_name){
            case("PRIORITY HIGH ACCURACY"):
                priority=LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
            case("PRIORITY BALANCED POWER ACCURACY"):
                priority=LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case("PRIORITY LOW POWER"):
                priority=LocationRequest.PRIORITY_LOW_POWER;
                break;
            case("PRIORITY NO POWER"):
                priority=LocationRequest.PRIORITY_NO_POWER;
                break;
            default:
                priority=LocationRequest.PRIORITY_HIGH_ACCURACY;
                break;
        }

        // The default "0" matches no case, so speed_format and speed_format_text keep their
        // current values, which are 1 and m/s on a new instance.
        String speed_unit=sharedPreferenceService.readString(getActivity(),"location_speed_unit","0");
        // Each factor converts from metres per second: 1 m/s is 3.6 km/h, 0.001 km/s, 3600 m/h,
        // about 2.237 mi/h and about 1.944 kt.
        switch (speed_unit){
            case("Kilometer/second"):
                speed_format=0.001;
                speed_format_text="km/s";
                break;
            case("Kilometer/hour"):
                speed_format=3.6;
                speed_format_text="km/h";
                break;
            case("Miles/hour"):
                speed_format=2.2369362921;
                speed_format_text="mi/h";
                break;
            case("Knot"):
                speed_format=1.9438444924;
                speed_format_text="kt";
                break;
            case("Meter/second"):
                speed_format=1;
                speed_format_text="m/s";
                break;
            case("Meter/hour"):
                speed_format=3600;
                speed_format_text="m/h";
                break;
        }



    }

    /**
     * Subscribes mLocationCallback to fused updates with mLocationRequest and, on Android 7 and
     * later, registers the satellite callback; without fine or coarse permission it returns having
     * done nothing. The null Looper makes callbacks arrive on the calling thread, which for both
     * callers, the start button and onResume, is the main thread, so the callbacks can update
     * views directly.
     */
    private void starttracking() {

        if (ActivityCompat.checkSelfPermission(Anduino_connect.getContextOfApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Anduino_connect.getContextOfApplication(), ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                null /* Looper */);

        locationManager = (LocationManager) Anduino_connect.getContextOfApplication().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Created once and then reused, so the stop button and onPause unregister the same
            // object that was registered.
            if (gnssCallback == null) gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    onGpsStatusChanged(status);
                }
            };
            locationManager.registerGnssStatusCallback(gnssCallback);
        }
    }

    /**
     * Copies the interval and priority current at the call into mLocationRequest; it runs once per
     * view, from onCreateView, so settings reloaded later in onResume do not change this request.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);
        mLocationRequest.setPriority(priority);
    }

    /**
     * Sends each enabled field as its own line: a two-letter tag, the value text from the last fix
     * and a newline, so latitude 12.5 goes out as "LA12.5\n". Speed is sent already converted to
     * the chosen unit, but without the unit label.
     */
    private void sending_location(){

        if(isLatitude){
            new send_interface().send("LA"+latitude_data+"\n");
        }
        if(isLongitude){
            new send_interface().send("LO"+longitude_data+"\n");
        }
        if(isAltitude){
            new send_interface().send("AL"+altitude_data+"\n");
        }
        if(isSpeed){
            new send_interface().send("SP"+speed_data+"\n");
        }
        if(isAccuracy){
            new send_interface().send("AC"+accuracy_data+"\n");
        }
        if(isBearing){
            new send_interface().send("BE"+bearing_data+"\n");
        }
        if(isUtc_time){
            new send_interface().send("UT"+utc_time_data+"\n");
        }
    }

    /**
     * True below Android 6, for a null context, or when fine location is granted; coarse
     * permission alone does not make it true.
     */
    private static boolean hasPermissions(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context == null || ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the settings client whether a request with the current priority and interval can be
     * served. A successful check needs no action, so the response is dropped; only
     * RESOLUTION_REQUIRED leads to the system dialog that asks the user to change the settings.
     */
    private void displayLocationSettingsRequest(Context context) {

        LocationRequest request = LocationRequest.create();
        request.setPriority(priority);
        request.setInterval(interval);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(Anduino_connect.getContextOfApplication());

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnCompleteListener(task1 -> {
            try {
                LocationSettingsResponse response = task1.getResult(ApiException.class);
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Shown over the tab's own activity. If the tab is no longer attached,
                            // the IllegalStateException is caught and no dialog appears. Other
                            // status codes are ignored.
                            resolvable.startResolutionForResult(requireActivity(), REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {

                        } catch (IllegalStateException e) {

                        }
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds the satellite panel on every status update: each column is reset to its header
     * string, then one line per satellite is appended under it, and the count column gets the
     * number of satellites. For example, a status with 2 satellites leaves each column with its
     * header and two values, and the count shows its header followed by "2". Without fine
     * permission only the headers remain.
     */
    private void onGpsStatusChanged(GnssStatus status) {

        pnr.setText(R.string.pnr);
        azimuth.setText(R.string.location_azimuth);
        elevation.setText(R.string.elevation);
        snr.setText(R.string.snr);
        InUse_fix.setText(R.string.use_in_fix);
        count.setText(R.string.no_of_satellite);

        if (ActivityCompat.checkSelfPermission(Anduino_connect.getContextOfApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            if (status != null) {

                int count_val = 0;
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    count_val++;
                    pnr.append("\n" + status.getSvid(i));
                    azimuth.append("\n" + status.getAzimuthDegrees(i));
                    elevation.append("\n" + status.getElevationDegrees(i));
                    snr.append("\n" + status.getCn0DbHz(i));
                    InUse_fix.append("\n" + status.usedInFix(i));
                }
                count.append(String.valueOf(count_val));

            }
        }
    }

    @Override
    public void onResume() {
        // Reloading here makes settings changed while the tab was paused apply to the sending
        // flags and speed unit of the next fixes.
        set_sending_value();
        // onPause removed the updates and the satellite callback but left tracking set, so they
        // are resumed here with freshly read settings.
        if(tracking)
        starttracking();
        super.onResume();
    }

    @Override
    public void onPause() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        if (gnssCallback != null) locationManager.unregisterGnssStatusCallback(gnssCallback);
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
