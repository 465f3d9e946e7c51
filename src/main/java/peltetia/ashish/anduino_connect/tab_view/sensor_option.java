/*
 * Shows live readings from the device's motion and field sensors in one tab and forwards each
 * selected axis as a short prefixed text line through send_interface. A flag string loaded from
 * storage under "sensors" picks the axes to show and send, one character per axis. sensor_checking
 * loads that string, and each *_view method then either hides rows or registers this fragment as
 * listener for its sensor. onSensorChanged turns each event into a display string and a send
 * string, and per-row Runnables posted on mHandler write them to the views about half a second
 * later and pass them to sending_value. Orientation is computed from the latest accelerometer and
 * magnetic readings, not read from a sensor of its own; onResume repeats the setup and onPause
 * undoes it.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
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
import peltetia.ashish.anduino_connect.database.storage_request_handle;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.text.DecimalFormat;

/**
 * The fragment is its own SensorEventListener, so every registered sensor reports to
 * onSensorChanged, which dispatches on the event's sensor type.
 */
public class sensor_option extends Fragment implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Each stays null when the device lacks that sensor; the b-prefixed flags below record which
     * ones were found.
     */
    private Sensor accelerometer, accelero_linear, gyroscope, gyro_uncalibrated, gravity, magnet, rotation_vector;
    /**
     * A flag is set true only when getDefaultSensor returned a sensor, and borientation needs both
     * the accelerometer and the magnetic field sensor; nothing shown resets any of them to false.
     */
    private boolean baccelerometer = false, baccelero_linear = false, bgyroscope = false, bgyro_uncalibrated = false,
            brotation_vector = false, bgravity = false, bmagnet = false, borientation = false;
    toast_view toastView;
    /**
     * Latest display string per row: text accelerometer, text1 linear acceleration, text2
     * gyroscope, text3 uncalibrated gyroscope axes, text4 its drift, text5 gravity, text6 rotation
     * vector axes, text7 its scalar, text8 magnetic field, text9 orientation.
     */
    private String text, text1, text2, text3, text4, text5, text6, text7, text8, text9;
    /**
     * Same order as the text fields; each holds one line per selected axis made of a prefix and
     * the value, for example "AX9.81\n" for an accelerometer X of 9.80665, and the rotation scalar
     * uses the single prefix S.
     */
    private String sendValue_sensor, sendValue_sensor1, sendValue_sensor2, sendValue_sensor3, sendValue_sensor4,
            sendValue_sensor5, sendValue_sensor6, sendValue_sensor7, sendValue_sensor8, sendValue_sensor9;
    /**
     * Two-decimal strings of values[0], values[1] and values[2] of the event being handled, shared
     * by every case of the switch.
     */
    private String val1, val2, val3;
    /**
     * Replaced by an event's values array on each accelerometer or magnetic event and set to null
     * once an orientation is computed. The starting all-zero arrays make getRotationMatrix return
     * false, so no orientation appears until real readings arrive.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    /**
     * Azimuth, pitch and roll: first radians from getOrientation, then overwritten in place with
     * degrees.
     */
    private final float[] orientationData = new float[3];
    /**
     * 3x3 rotation matrix stored row by row, filled by getRotationMatrix; getOrientation accepts
     * this 9-element form.
     */
    private final float[] Rn = new float[9];
    /**
     * One '0' or '1' per axis: 0-2 accelerometer, 3-5 linear acceleration, 6-8 gyroscope, 9-11
     * uncalibrated gyroscope, 12-14 its drift, 15-17 gravity, 18-20 rotation vector, 21 its
     * scalar, 22-24 magnetic field, 25-27 azimuth, pitch, roll. Every charAt here assumes the
     * string reaches index 27.
     */
    private String sensor_file_data = "";
    /**
     * In each group the first view is a header and the rest pair a label with its value; a row is
     * hidden by setting its height to 0.
     */
    private TextView acc1, acc2, acc3, acc4, acc5, gy1, gy2, gy3, gy4, gy5, gy6, gy7,
            gra1, gra2, rot1, rot2, rot3, rot4, mag1, mag2, orn1, orn2;
    /**
     * Rounds to at most two decimals and drops trailing zeros, so 9.80665 gives "9.81" and 0.5
     * gives "0.5"; DecimalFormat rounds half-even by default.
     */
    private final DecimalFormat df = new DecimalFormat("##.##");

    /**
     * Milliseconds before a posted Runnable writes the latest strings; linear acceleration and
     * gyroscope add 10 and 20 to it.
     */
    private final int delay = 500;
    /**
     * Created with the fragment on the main thread, so it runs the Runnables there, where views
     * may be changed.
     */
    private final Handler mHandler = new Handler();


    /**
     * Inflates the tab, binds every row, loads a banner ad unless running the full version, and
     * then runs the first sensor setup.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_sensor_option, container, false);
        // Must be set before sensor_checking, which uses it on every call, including the calls
        // from onResume.
        sensorManager = (SensorManager) Anduino_connect.getContextOfApplication().getSystemService(Context.SENSOR_SERVICE);



        acc1 = view.findViewById(R.id.accelerometer_sensor_text);
        acc2 = view.findViewById(R.id.accelerometer_sensor_text_1);
        acc3 = view.findViewById(R.id.accelerometer_sensor_text_1_value);
        acc4 = view.findViewById(R.id.accelerometer_sensor_text_2);
        acc5 = view.findViewById(R.id.accelerometer_sensor_text_2_value);

        gy1 = view.findViewById(R.id.gyroscope_sensor_text);
        gy2 = view.findViewById(R.id.gyroscope_sensor_text_1);
        gy3 = view.findViewById(R.id.gyroscope_sensor_text_1_value);
        gy4 = view.findViewById(R.id.gyroscope_sensor_text_2);
        gy5 = view.findViewById(R.id.gyroscope_sensor_text_2_value);
        gy6 = view.findViewById(R.id.gyroscope_sensor_text_3);
        gy7 = view.findViewById(R.id.gyroscope_sensor_text_3_value);

        gra1 = view.findViewById(R.id.gravity_sensor_text);
        gra2 = view.findViewById(R.id.gravity_sensor_text_value);

        rot1 = view.findViewById(R.id.rotation_vector_sensor_text);
        rot2 = view.findViewById(R.id.rotation_vector_sensor_text_1);
        rot3 = view.findViewById(R.id.rotation_vector_sensor_text_1_value);
        rot4 = view.findViewById(R.id.rotation_vector_sensor_text_2_value);

        mag1 = view.findViewById(R.id.magnet_sensor_text);
        mag2 = view.findViewById(R.id.magnet_sensor_text_value);

        orn1 = view.findViewById(R.id.orientation_sensor_text);
        orn2 = view.findViewById(R.id.orientation_sensor_text_value);

        // Created before sensor_checking, which shows a toast when no selection is stored.
        toastView = new toast_view();


        // Ads load only when full_version is false. The reward toast matters because sending_value
        // forwards nothing while reward_point is false, though readings are still shown.
        if(!Anduino_connect.full_version) {
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });


            AdView bannerAd = view.findViewById(R.id.adView_sensor_option);
            bannerAd.setVisibility(View.VISIBLE);
            AdRequest adRequester = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequester);


            if(!Anduino_connect.reward_point) {
                toastView.toastView(getActivity(), getResources().getString(R.string.view_ad_required));
            }

        }
        // onResume runs sensor_checking again when the tab first appears, so at startup the flag
        // string is read and listeners are requested twice.
        sensor_checking();

        return view;

    }


    /**
     * Probes each sensor, reloads the selection string and then lays out every group. The view
     * methods need both the b-flags and sensor_file_data to be set first, which is why they come
     * last.
     */
    private void sensor_checking(){

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            baccelerometer = true;
        }

        accelero_linear = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (accelero_linear != null) {
            baccelero_linear = true;
        }

        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            bgyroscope = true;
        }

        gyro_uncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        if (gyro_uncalibrated != null) {
            bgyro_uncalibrated = true;
        }


        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gravity != null) {
            bgravity = true;
        }

        rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotation_vector != null) {
            brotation_vector = true;
        }

        magnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magnet != null) {
            bmagnet = true;
        }

        // Orientation is built from accelerometer and magnetic field readings, so it is available
        // only when both sensors exist.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null &&
            sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            borientation = true;
        }


        storage_request_handle request_handle = new storage_request_handle();
        // Read again on every call, so a selection changed elsewhere takes effect when the tab
        // resumes.
        sensor_file_data = request_handle.storage_read_request(3, "sensors");

        // With nothing stored every flag becomes '0', so every group is hidden and no listener is
        // registered until sensors are selected.
        if(sensor_file_data.equals("")){
            sensor_file_data = "00000000000000000000000000000";
            toastView.toastView(getActivity(), getResources().getString(R.string.select_sensor));

        }



        // Each call either collapses its rows or registers its sensor with this fragment as
        // listener.
        accelero_view();
        gyro_view();
        gravity_view();
        rotation_vector_view();
        magnet_view();
        orientation_view();
    }




    /**
     * Covers accelerometer (acc2, acc3) and linear acceleration (acc4, acc5) under the shared
     * header acc1. A sub-row is shown and its sensor registered when the sensor exists and at
     * least one of its three axis flags is '1'; otherwise its label and value are collapsed.
     */
    private void accelero_view(){
        if(baccelerometer && (sensor_file_data.charAt(0) == '1' || sensor_file_data.charAt(1) == '1'
                || sensor_file_data.charAt(2) == '1')) {
            acc1.setText(getResources().getString(R.string.Type_ACCELEROMETER));
            acc2.setText(getResources().getString(R.string.accelerometer_description));

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            acc2.setHeight(0);
            acc3.setHeight(0);
        }

        if(baccelero_linear && (sensor_file_data.charAt(3) == '1' || sensor_file_data.charAt(4) == '1'
                || sensor_file_data.charAt(5) == '1')){
            acc1.setText(getResources().getString(R.string.Type_ACCELEROMETER));
            acc4.setText(getResources().getString(R.string.accelerometer_description_1));

            sensorManager.registerListener(this, accelero_linear, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            acc4.setHeight(0);
            acc5.setHeight(0);
        }

        // The shared header collapses only when neither sensor exists or all six flags are '0';
        // when just one sensor is selected, the other's rows were already collapsed above.
        if(!baccelero_linear && !baccelerometer){
            acc1.setHeight(0);
            acc2.setHeight(0);
            acc3.setHeight(0);
            acc4.setHeight(0);
            acc5.setHeight(0);
        }else if(sensor_file_data.charAt(0) == '0' && sensor_file_data.charAt(1) == '0'
                && sensor_file_data.charAt(2) == '0' && sensor_file_data.charAt(3) == '0'
                && sensor_file_data.charAt(4) == '0' && sensor_file_data.charAt(5) == '0'){
            acc1.setHeight(0);
            acc2.setHeight(0);
            acc3.setHeight(0);
            acc4.setHeight(0);
            acc5.setHeight(0);
        }


    }


    /**
     * Same pattern for three rows under header gy1: calibrated axes (flags 6-8), uncalibrated axes
     * (9-11) and uncalibrated drift (12-14), the last two both fed by the uncalibrated sensor.
     */
    private void gyro_view(){
        if(bgyroscope && (sensor_file_data.charAt(6) == '1' || sensor_file_data.charAt(7) == '1'
                || sensor_file_data.charAt(8) == '1')){
            gy1.setText(getResources().getString(R.string.Type_GYROSCOPE));
            gy2.setText(getResources().getString(R.string.gyroscope_description));

            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            gy2.setHeight(0);
            gy3.setHeight(0);
        }

        //gyro_uncalibrated
        if(bgyro_uncalibrated && (sensor_file_data.charAt(9) == '1' || sensor_file_data.charAt(10) == '1'
                || sensor_file_data.charAt(11) == '1')){
            gy1.setText(getResources().getString(R.string.Type_GYROSCOPE));
            gy4.setText(getResources().getString(R.string.gyroscope_description_1));

            sensorManager.registerListener(this, gyro_uncalibrated, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            gy4.setHeight(0);
            gy5.setHeight(0);
        }

        // Uses the same sensor as the block above; its drift values arrive as values[3] to
        // values[5] of the same events.
        if(bgyro_uncalibrated && (sensor_file_data.charAt(12) == '1' || sensor_file_data.charAt(13) == '1'
                || sensor_file_data.charAt(14) == '1')){
            gy1.setText(getResources().getString(R.string.Type_GYROSCOPE));
            gy6.setText(getResources().getString(R.string.gyroscope_description_2));

            sensorManager.registerListener(this, gyro_uncalibrated, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            gy6.setHeight(0);
            gy7.setHeight(0);
        }

        // Hides the whole gyroscope group when neither gyroscope exists or all nine of its flags
        // are '0'.
        if(!bgyroscope && !bgyro_uncalibrated){
            gy1.setHeight(0);
            gy2.setHeight(0);
            gy3.setHeight(0);
            gy4.setHeight(0);
            gy5.setHeight(0);
            gy6.setHeight(0);
            gy7.setHeight(0);
        }else if(sensor_file_data.charAt(6) == '0' && sensor_file_data.charAt(7) == '0'
                && sensor_file_data.charAt(8) == '0' && sensor_file_data.charAt(9) == '0'
                && sensor_file_data.charAt(10) == '0' && sensor_file_data.charAt(11) == '0'
                && sensor_file_data.charAt(12) == '0' && sensor_file_data.charAt(13) == '0'
                && sensor_file_data.charAt(14) == '0'){
            gy1.setHeight(0);
            gy2.setHeight(0);
            gy3.setHeight(0);
            gy4.setHeight(0);
            gy5.setHeight(0);
            gy6.setHeight(0);
            gy7.setHeight(0);
        }
    }

    /**
     * The header carries the description as well, so both gravity rows collapse together when the
     * sensor is missing or unselected.
     */
    private void gravity_view(){
        if(bgravity && (sensor_file_data.charAt(15) == '1' || sensor_file_data.charAt(16) == '1'
                || sensor_file_data.charAt(17) == '1')){
            gra1.setText(getResources().getString(R.string.Type_GRAVITY));
            gra1.append("\n" + getResources().getString(R.string.gravity_description));

            sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            gra1.setHeight(0);
            gra2.setHeight(0);
        }
    }
    /**
     * rot2 and rot3 show the x, y, z components (flags 18-20) and rot4 the scalar component (flag
     * 21), all under header rot1.
     */
    private void rotation_vector_view(){
        if(brotation_vector && (sensor_file_data.charAt(18) == '1' || sensor_file_data.charAt(19) == '1'
                || sensor_file_data.charAt(20) == '1')){
            rot1.setText(getResources().getString(R.string.Type_ROTATION_VECTOR));
            rot2.setText(getResources().getString(R.string.rotation_vector_description));

            sensorManager.registerListener(this, rotation_vector, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            rot2.setHeight(0);
            rot3.setHeight(0);
        }

        // The scalar row can need the sensor on its own, so the sensor is also registered here
        // when only flag 21 is set.
        if(!brotation_vector || sensor_file_data.charAt(21) == '0'){
            rot4.setHeight(0);
        }else{
            rot1.setText(getResources().getString(R.string.Type_ROTATION_VECTOR));


            sensorManager.registerListener(this, rotation_vector, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Header and all rows collapse when the sensor is missing or none of flags 18-21 is set.
        if((!brotation_vector) || (sensor_file_data.charAt(18) == '0' && sensor_file_data.charAt(19) == '0'
                && sensor_file_data.charAt(20) == '0' && sensor_file_data.charAt(21) == '0')){
            rot1.setHeight(0);
            rot2.setHeight(0);
            rot3.setHeight(0);
            rot4.setHeight(0);
        }
    }

    /**
     * Same single-header pattern as gravity, driven by flags 22-24.
     */
    private void magnet_view(){
        if(bmagnet && (sensor_file_data.charAt(22) == '1' || sensor_file_data.charAt(23) == '1'
                || sensor_file_data.charAt(24) == '1')){
            mag1.setText(getResources().getString(R.string.Type_MAGNETIC_FIELD));
            mag1.append("\n" + getResources().getString(R.string.magnetic_field_description));

            sensorManager.registerListener(this, magnet, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            mag1.setHeight(0);
            mag2.setHeight(0);
        }
    }

    /**
     * Registers the accelerometer and magnetic field instead of a sensor of its own. Their events
     * also reach their own cases in onSensorChanged, which update those rows only when their own
     * flags are set.
     */
    private void orientation_view(){
        if(borientation && (sensor_file_data.charAt(25) == '1' || sensor_file_data.charAt(26) == '1'
                || sensor_file_data.charAt(27) == '1')) {
            orn1.setText(getResources().getString(R.string.Type_ORIENTATION));

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, magnet, SensorManager.SENSOR_DELAY_NORMAL);
        }else{
            orn1.setHeight(0);
            orn2.setHeight(0);
        }
    }

    /**
     * Runs after delay and shows the newest accelerometer text, then sends it. Removing its own
     * callbacks drops copies queued by later events, so with events about 200 ms apart at
     * SENSOR_DELAY_NORMAL, posts at 500, 700 and 900 ms collapse into the one at 500, giving
     * roughly one update every 600 ms.
     */
    private final Runnable runacceleration = new Runnable() {
        public void run() {
            acc3.setText(text);
            sending_value(sendValue_sensor);
            mHandler.removeCallbacks(runacceleration);
        }
    };

    /**
     * Same throttled write for the linear acceleration row.
     */
    private final Runnable runlinearacceleration = new Runnable() {
        public void run() {
            acc5.setText(text1);
            sending_value(sendValue_sensor1);
            mHandler.removeCallbacks(runlinearacceleration);
        }
    };


    /**
     * Same throttled write for the calibrated gyroscope row.
     */
    private final Runnable rungyroscope = new Runnable() {
        public void run() {
            gy3.setText(text2);
            sending_value(sendValue_sensor2);
            mHandler.removeCallbacks(rungyroscope);
        }
    };

    /**
     * Same throttled write for the uncalibrated gyroscope axes row.
     */
    private final Runnable rungyro2 = new Runnable() {
        public void run() {
            gy5.setText(text3);
            sending_value(sendValue_sensor3);
            mHandler.removeCallbacks(rungyro2);
        }
    };

    /**
     * Same throttled write for the drift row, fed by the same uncalibrated events.
     */
    private final Runnable rungyro3 = new Runnable() {
        public void run() {
            gy7.setText(text4);
            sending_value(sendValue_sensor4);
            mHandler.removeCallbacks(rungyro3);
        }
    };


    /**
     * Same throttled write for the gravity row.
     */
    private final Runnable rungravity = new Runnable() {
        public void run() {
            gra2.setText(text5);
            sending_value(sendValue_sensor5);
            mHandler.removeCallbacks(rungravity);
        }
    };

    /**
     * Same throttled write for the rotation vector x, y, z row.
     */
    private final Runnable runrot = new Runnable() {
        public void run() {
            rot3.setText(text6);
            sending_value(sendValue_sensor6);
            mHandler.removeCallbacks(runrot);
        }
    };
    /**
     * Same throttled write for the rotation scalar row.
     */
    private final Runnable runrotscalar = new Runnable() {
        public void run() {
            rot4.setText(text7);
            sending_value(sendValue_sensor7);
            mHandler.removeCallbacks(runrotscalar);
        }
    };

    /**
     * Same throttled write for the magnetic field row.
     */
    private final Runnable runmag = new Runnable() {
        public void run() {
            mag2.setText(text8);
            sending_value(sendValue_sensor8);
            mHandler.removeCallbacks(runmag);
        }
    };

    /**
     * Same throttled write for the orientation row.
     */
    private final Runnable runorient = new Runnable() {
        public void run() {
            orn2.setText(text9);
            sending_value(sendValue_sensor9);
            mHandler.removeCallbacks(runorient);
        }
    };


    /**
     * Called on the main thread for every registered sensor. Each case rebuilds its strings from
     * the flagged axes only and posts its Runnable. Then, whatever the event type, an orientation
     * is computed when a fresh accelerometer and magnetometer pair is present.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Read before the switch, so every event must carry at least three values; a shorter array
        // throws into the outer catch and the event is dropped.
        val1 = df.format(sensorEvent.values[0]);
        val2 = df.format(sensorEvent.values[1]);
        val3 = df.format(sensorEvent.values[2]);

        try {
            switch (sensorEvent.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Keeps the event's values array for the orientation step after the switch.
                    mLastAccelerometer = sensorEvent.values;

                    sendValue_sensor = "";
                    text = "";
                    if (sensor_file_data.charAt(0) == '1'){
                        text += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor += "AX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(1) == '1'){
                        text += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor += "AY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(2) == '1'){
                        // The Z line ends the display text with no trailing newline, while every
                        // send line ends with one.
                        text += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor += "AZ" + val3 + "\n";
                    }
                    // The accelerometer may be registered only for orientation, so its row is
                    // posted only when one of its own axes is selected.
                    if(sensor_file_data.charAt(0) == '1' || sensor_file_data.charAt(1) == '1'
                            || sensor_file_data.charAt(2) == '1') {
                        mHandler.postDelayed(runacceleration, delay);
                    }


                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    sendValue_sensor1 = "";
                    text1 = "";
                    if (sensor_file_data.charAt(3) == '1'){
                        text1 += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor1 += "LX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(4) == '1'){
                        text1 += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor1 += "LY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(5) == '1'){
                        text1 += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor1 += "LZ" + val3 + "\n";
                    }


                    // Posted without a flag check because this sensor is registered only when one
                    // of flags 3-5 is set; it fires 10 ms later than the base delay.
                    mHandler.postDelayed(runlinearacceleration, delay+10);
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sendValue_sensor2 = "";
                    text2 = "";
                    if (sensor_file_data.charAt(6) == '1'){
                        text2 += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor2 += "GX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(7) == '1'){
                        text2 += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor2 += "GY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(8) == '1'){
                        text2 += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor2 += "GZ" + val3 + "\n";
                    }


                    // Registered only when one of flags 6-8 is set, so no flag check is needed; it
                    // fires 20 ms later than the base delay.
                    mHandler.postDelayed(rungyroscope, delay+20);
                    break;

                // One event feeds two rows: values[0] to values[2] are the uncalibrated rates, and
                // values[3] to values[5], which Android defines as the estimated drift, go to the
                // second row with D prefixes.
                case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                    sendValue_sensor3 = "";
                    text3 = "";
                    sendValue_sensor4 = "";
                    text4 = "";
                    if (sensor_file_data.charAt(9) == '1'){
                        text3 += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor3 += "UX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(10) == '1'){
                        text3 += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor3 += "UY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(11) == '1'){
                        text3 += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor3 += "UZ" + val3 + "\n";

                    }

                    if(sensor_file_data.charAt(9) == '1' || sensor_file_data.charAt(10) == '1'
                            || sensor_file_data.charAt(11) == '1') {
                        // Each row is posted on its own, so with only drift flags set just the
                        // drift row updates.
                        mHandler.postDelayed(rungyro2, delay);
                    }



                    if (sensor_file_data.charAt(12) == '1'){
                        text4 += (getResources().getString(R.string.x_axis)) + df.format(sensorEvent.values[3]) + "\n";
                        sendValue_sensor4 += "DX" + df.format(sensorEvent.values[3]) + "\n";
                    }

                    if (sensor_file_data.charAt(13) == '1'){
                        text4 += (getResources().getString(R.string.y_axis)) + df.format(sensorEvent.values[4]) + "\n";
                        sendValue_sensor4 += "DY" + df.format(sensorEvent.values[4]) + "\n";
                    }

                    if (sensor_file_data.charAt(14) == '1'){
                        text4 += (getResources().getString(R.string.zaxis)) + df.format(sensorEvent.values[5]);
                        sendValue_sensor4 += "DZ" + df.format(sensorEvent.values[5]) + "\n";

                    }
                    if(sensor_file_data.charAt(12) == '1' || sensor_file_data.charAt(13) == '1'
                            || sensor_file_data.charAt(14) == '1') {
                        mHandler.postDelayed(rungyro3, delay);
                    }
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Kept for the orientation step, like the accelerometer reading.
                    mLastMagnetometer = sensorEvent.values;


                    sendValue_sensor8 = "";
                    text8 = "";
                    if (sensor_file_data.charAt(22) == '1'){
                        text8 += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor8 += "MX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(23) == '1'){
                        text8 += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor8 += "MY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(24) == '1'){
                        text8 += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor8 += "MZ" + val3 + "\n";
                    }

                    // The magnet is also registered for orientation alone, so, as for the
                    // accelerometer, its update is posted only when one of its own axes is selected.
                    if(sensor_file_data.charAt(22) == '1' || sensor_file_data.charAt(23) == '1'
                            || sensor_file_data.charAt(24) == '1') {
                        mHandler.postDelayed(runmag, delay);
                    }

                    break;

                // values[0] to values[2] feed the component row, and values[3], the scalar
                // component, feeds the scalar row when flag 21 is set.
                case Sensor.TYPE_ROTATION_VECTOR:

                    sendValue_sensor7 = "";
                    text7 = "";

                    sendValue_sensor6 = "";
                    text6 = "";
                    if (sensor_file_data.charAt(18) == '1'){
                        text6 += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor6 += "RX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(19) == '1'){
                        text6 += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor6 += "RY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(20) == '1'){
                        text6 += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor6 += "RZ" + val3 + "\n";
                    }

                    if(sensor_file_data.charAt(18) == '1' || sensor_file_data.charAt(19) == '1'
                            || sensor_file_data.charAt(20) == '1') {
                        mHandler.postDelayed(runrot, delay);
                    }



                    if (sensor_file_data.charAt(21) == '1'){
                        try{
                            // Guarded because reading values[3] can throw; the display then falls
                            // back to the unknown string.
                            text7 = getResources().getString(R.string.rotation_vector_description_1) + " " +
                                    getResources().getString(R.string.scalar_check_box) + "\n" + df.format(sensorEvent.values[3]);
                        }catch (Exception e){
                            text7 = getResources().getString(R.string.unknown);
                        }
                        sendValue_sensor7 += "S" + df.format(sensorEvent.values[3]) + "\n";

                        mHandler.postDelayed(runrotscalar, delay);
                    }

                    break;


                case Sensor.TYPE_GRAVITY:

                    sendValue_sensor5 = "";
                    text5 = "";
                    if (sensor_file_data.charAt(15) == '1'){
                        text5 += (getResources().getString(R.string.x_axis)) + val1 + "\n";
                        sendValue_sensor5 += "BX" + val1 + "\n";
                    }

                    if (sensor_file_data.charAt(16) == '1'){
                        text5 += (getResources().getString(R.string.y_axis)) + val2 + "\n";
                        sendValue_sensor5 += "BY" + val2 + "\n";
                    }

                    if (sensor_file_data.charAt(17) == '1'){
                        text5 += (getResources().getString(R.string.zaxis)) + val3;
                        sendValue_sensor5 += "BZ" + val3 + "\n";
                    }

                    // Posted without a flag check because gravity is registered only when one of
                    // flags 15-17 is set.
                    mHandler.postDelayed(rungravity, delay);
                    break;


            }


            // Checked after every event of any type. Both arrays are non-null only once an
            // accelerometer and a magnetic event have arrived since the last orientation, or at
            // start, when their zeros make getRotationMatrix fail.
            if (borientation && mLastMagnetometer != null && mLastAccelerometer != null) {
                // The inclination matrix is not needed, so null is passed for it.
                boolean success = SensorManager.getRotationMatrix(Rn, null,
                        mLastAccelerometer, mLastMagnetometer);

                if (success) {
                    SensorManager.getOrientation(Rn, orientationData);

                    // getOrientation gives azimuth in -180..180 degrees; adding 360 to negative
                    // values maps it to 0..360, so -90 becomes 270 and 45 stays 45.
                    orientationData[0] = (float) Math.toDegrees(orientationData[0])
                            + (((float) Math.toDegrees(orientationData[0]) >= 0) ? 0 : 360);
                    orientationData[1] = (float) Math.toDegrees(orientationData[1]);
                    // Roll is negated, so its sign is the opposite of getOrientation's roll.
                    orientationData[2] = -(float) Math.toDegrees(orientationData[2]);

                    sendValue_sensor9 = "";
                    text9 = "";
                    if (sensor_file_data.charAt(25) == '1'){
                        text9 += (getResources().getString(R.string.azimuth)) + df.format(orientationData[0]) + "\n";
                        sendValue_sensor9 += "OA" + df.format(orientationData[0]) + "\n";
                    }

                    if (sensor_file_data.charAt(26) == '1'){
                        text9 += (getResources().getString(R.string.pitch)) + df.format(orientationData[1]) + "\n";
                        sendValue_sensor9 += "OP" + df.format(orientationData[1]) + "\n";
                    }

                    if (sensor_file_data.charAt(27) == '1'){
                        text9 += (getResources().getString(R.string.roll)) + df.format(orientationData[2]);
                        sendValue_sensor9 += "OR" + df.format(orientationData[2]) + "\n";
                    }

                    if(sensor_file_data.charAt(25) == '1' || sensor_file_data.charAt(26) == '1'
                            || sensor_file_data.charAt(27) == '1') {
                        mHandler.postDelayed(runorient, delay);
                    }




                    // Clearing both makes the next orientation wait for a new reading from each
                    // sensor; when getRotationMatrix fails they are kept, and the next event
                    // retries with them.
                    mLastAccelerometer = null;
                    mLastMagnetometer = null;


                }

            }

        }catch (Exception ignored){}
    }

    /**
     * Forwards a send string only while reward_point is true, building a new send_interface for
     * each call.
     */
    private void sending_value(String value){
        if(Anduino_connect.reward_point) {
            send_interface sendInterface = new send_interface();
            sendInterface.send(value);
        }
    }


    /**
     * Accuracy changes are ignored; readings are shown and sent whatever their reported accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Pairs with onPause: reloads the selection and registers listeners each time the tab comes
     * back to the foreground.
     */
    public void onResume() {
        super.onResume();
        sensor_checking();
    }



    /**
     * Stops sensor delivery and cancels queued Runnables, so no row is written and nothing is sent
     * while paused. Orientation stops too, since it relies on the accelerometer and magnet
     * listeners released here.
     */
    public void onPause() {
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, accelero_linear);

        sensorManager.unregisterListener(this, gyroscope);
        sensorManager.unregisterListener(this, gyro_uncalibrated);
        sensorManager.unregisterListener(this, gyro_uncalibrated);

        sensorManager.unregisterListener(this, gravity);

        sensorManager.unregisterListener(this, rotation_vector);

        sensorManager.unregisterListener(this, magnet);


        // Without these removals, updates already posted could still write views and send values
        // up to about half a second after the pause.
        mHandler.removeCallbacks(runacceleration);
        mHandler.removeCallbacks(runlinearacceleration);
        mHandler.removeCallbacks(rungyroscope);
        mHandler.removeCallbacks(rungyro2);
        mHandler.removeCallbacks(rungyro3);
        mHandler.removeCallbacks(rungravity);
        mHandler.removeCallbacks(runrot);
        mHandler.removeCallbacks(runrotscalar);
        mHandler.removeCallbacks(runmag);
        mHandler.removeCallbacks(runorient);

        super.onPause();

    }

    /**
     * These overrides only call the base class; sensor and handler cleanup happens in onPause.
     */
    public void onStop() {
        super.onStop();
    }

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
