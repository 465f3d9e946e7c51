/*
 * Shows a settings screen where the user picks which axes of each motion and position sensor to
 * use, and keeps that choice as a 28-character string of '0' and '1' read and written through
 * storage_request_handle under the key "sensors". onCreate inflates the sensor layout into the
 * shared app-bar screen and binds all views. It then restores checkbox states from the stored
 * string, and only after that queries SensorManager to enable the groups the device has and attach
 * this activity as their change listener. Every change rebuilds the whole string from all 28
 * checkboxes and writes it back, so checkbox_check and onCheckedChanged must use the same
 * character order.
 */
package peltetia.ashish.anduino_connect.settings;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.database.storage_request_handle;

/**
 * Serves as the one OnCheckedChangeListener for every checkbox whose sensor group is present, so a
 * single handler saves all toggles.
 */
public class setting25_sensors extends Activity implements CompoundButton.OnCheckedChangeListener {

    LinearLayout app_bar_layout;
    TextView app_bar_tittle;
    ImageView back_arrow;
    View view1;
    /****checkbox variable**********/
    CheckBox acc_gra_x, acc_gra_y, acc_gra_z, acc_x, acc_y, acc_z, gy_x, gy_y, gy_z
            , gy_nodrift_x, gy_nodrift_y, gy_nodrift_z, gy_drift_x, gy_drift_y, gy_drift_z
            , gra_x, gra_y, gra_z, rot_x, rot_y, rot_z, rot_scalar, mag_x, mag_y, mag_z
            , orn_azimuth, orn_pitch, orn_roll;
    /*******text view******************/
    TextView acc1, acc2, acc3, gy1, gy2, gy3, gy4, gra1, gra2, rot1, rot2, rot3, mag1, mag2, orn;

    /**
     * Holds the 28-character flag string: filled by the read in checkbox_check, then replaced by
     * each onCheckedChanged just before it is written.
     */
    String sensor_data;
    /**
     * Set in onCreate just before sensor_check, which is its only user; it is null before that
     * point.
     */
    SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout_bar_view);//view
        app_bar_layout = (LinearLayout) findViewById(R.id.help_layout);
        app_bar_tittle = (TextView) findViewById(R.id.heading_help);
        app_bar_tittle.setText(R.string.setting_cat25);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so it only becomes visible once it is added to app_bar_layout
        // below.
        view1 = inflater.inflate(R.layout.setting_sensors, null);
        // Both binding steps must run before checkbox_check and sensor_check, which dereference
        // these view fields.
        add_text_view();
        add_check_box();
        // States are restored here, before sensor_check attaches any listener, so these setChecked
        // calls do not reach onCheckedChanged and nothing is written during startup.
        checkbox_check();
        app_bar_layout.addView(view1);
        /*******sensor list access********/
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Must come after sensorManager is assigned on the line above.
        sensor_check();
        back_arrow = (ImageView) findViewById(R.id.im_arrow_back_help);
        // Closing needs no save step, because each toggle has already been written in
        // onCheckedChanged.
        back_arrow.setOnClickListener(v -> {
            finish();
        });

    }

    /********************checkbox check box value ************/
    private void checkbox_check() {
        /*********getting value **************/
        storage_request_handle storage_request_handle = new storage_request_handle();
        sensor_data = storage_request_handle.storage_read_request(3, "sensors");
        // Only a string of exactly 28 characters is applied; an empty, shorter or longer value
        // leaves every checkbox in its layout default. Any character other than '1' means
        // unchecked, e.g. "101" at the start checks acc_gra_x and acc_gra_z and clears acc_gra_y.
        if (!sensor_data.equals("") && sensor_data.length() == 28) {
            acc_gra_x.setChecked(sensor_data.charAt(0) == '1');
            acc_gra_y.setChecked(sensor_data.charAt(1) == '1');
            acc_gra_z.setChecked(sensor_data.charAt(2) == '1');
            acc_x.setChecked(sensor_data.charAt(3) == '1');
            acc_y.setChecked(sensor_data.charAt(4) == '1');
            acc_z.setChecked(sensor_data.charAt(5) == '1');
            gy_x.setChecked(sensor_data.charAt(6) == '1');
            gy_y.setChecked(sensor_data.charAt(7) == '1');
            gy_z.setChecked(sensor_data.charAt(8) == '1');
            // Indices 9 to 14 hold two triples that are both driven by the uncalibrated gyroscope
            // in sensor_check.
            gy_nodrift_x.setChecked(sensor_data.charAt(9) == '1');
            gy_nodrift_y.setChecked(sensor_data.charAt(10) == '1');
            gy_nodrift_z.setChecked(sensor_data.charAt(11) == '1');
            gy_drift_x.setChecked(sensor_data.charAt(12) == '1');
            gy_drift_y.setChecked(sensor_data.charAt(13) == '1');
            gy_drift_z.setChecked(sensor_data.charAt(14) == '1');
            gra_x.setChecked(sensor_data.charAt(15) == '1');
            gra_y.setChecked(sensor_data.charAt(16) == '1');
            gra_z.setChecked(sensor_data.charAt(17) == '1');
            // Rotation vector is the only four-position group, 18 to 21, which shifts magnetic
            // field to 22 to 24 and orientation to 25 to 27.
            rot_x.setChecked(sensor_data.charAt(18) == '1');
            rot_y.setChecked(sensor_data.charAt(19) == '1');
            rot_z.setChecked(sensor_data.charAt(20) == '1');
            rot_scalar.setChecked(sensor_data.charAt(21) == '1');
            mag_x.setChecked(sensor_data.charAt(22) == '1');
            mag_y.setChecked(sensor_data.charAt(23) == '1');
            mag_z.setChecked(sensor_data.charAt(24) == '1');
            orn_azimuth.setChecked(sensor_data.charAt(25) == '1');
            orn_pitch.setChecked(sensor_data.charAt(26) == '1');
            orn_roll.setChecked(sensor_data.charAt(27) == '1');
        }
    }

    /**
     * Binds the 28 checkboxes from view1, grouped in the same order the flag string uses. The
     * plain accelerometer ids feed the acc_gra triple and the "_1" ids feed acc_x, acc_y and
     * acc_z.
     */
    private void add_check_box() {
        //add acc_gra
        acc_gra_x = view1.findViewById(R.id.accelero_x_axis_check_box);
        acc_gra_y = view1.findViewById(R.id.accelero_y_axis_check_box);
        acc_gra_z = view1.findViewById(R.id.accelero_z_axis_check_box);
        //add acc
        acc_x = view1.findViewById(R.id.accelero_x_axis_check_box_1);
        acc_y = view1.findViewById(R.id.accelero_y_axis_check_box_1);
        acc_z = view1.findViewById(R.id.accelero_z_axis_check_box_1);
        //add gy
        gy_x = view1.findViewById(R.id.gyro_x_axis_check_box);
        gy_y = view1.findViewById(R.id.gyro_y_axis_check_box);
        gy_z = view1.findViewById(R.id.gyro_z_axis_check_box);
        //add gy_nodrift
        gy_nodrift_x = view1.findViewById(R.id.gyro_x_axis_check_box_1);
        gy_nodrift_y = view1.findViewById(R.id.gyro_y_axis_check_box_1);
        gy_nodrift_z = view1.findViewById(R.id.gyro_z_axis_check_box_1);
        //drift
        gy_drift_x = view1.findViewById(R.id.gyro_x_axis_check_box_2);
        gy_drift_y = view1.findViewById(R.id.gyro_y_axis_check_box_2);
        gy_drift_z = view1.findViewById(R.id.gyro_z_axis_check_box_2);
        //gravity
        gra_x = view1.findViewById(R.id.gravity_x_axis_check_box);
        gra_y = view1.findViewById(R.id.gravity_y_axis_check_box);
        gra_z = view1.findViewById(R.id.gravity_z_axis_check_box);
        //rotation vector
        rot_x = view1.findViewById(R.id.rotation_vector_x_axis_check_box);
        rot_y = view1.findViewById(R.id.rotation_vector_y_axis_check_box);
        rot_z = view1.findViewById(R.id.rotation_vector_z_axis_check_box);
        rot_scalar = view1.findViewById(R.id.rotation_vector_scalar_check_box);
        //magnetic field
        mag_x = view1.findViewById(R.id.magnetic_field_x_axis_check_box);
        mag_y = view1.findViewById(R.id.magnetic_field_y_axis_check_box);
        mag_z = view1.findViewById(R.id.magnetic_field_z_axis_check_box);
        //orientation
        orn_azimuth = view1.findViewById(R.id.azimuth_check_box);
        orn_pitch = view1.findViewById(R.id.pitch_check_box);
        orn_roll = view1.findViewById(R.id.roll_check_box);
    }

    /**
     * Binds the group headings and descriptions. sensor_check toggles only the description views
     * and orn; acc1, gy1, gra1, rot1 and mag1 are bound but not changed here.
     */
    private void add_text_view() {
        acc1 = view1.findViewById(R.id.type_accelerometer_text);
        acc2 = view1.findViewById(R.id.accelerometer_description_text);
        acc3 = view1.findViewById(R.id.accelerometer_description_text_1);
        gy1 = view1.findViewById(R.id.type_gyro_text);
        gy2 = view1.findViewById(R.id.gyro_description_text);
        gy3 = view1.findViewById(R.id.gyro_description_text_1);
        gy4 = view1.findViewById(R.id.gyro_description_text_2);
        gra1 = view1.findViewById(R.id.type_gravity_text);
        gra2 = view1.findViewById(R.id.gravity_description_text);
        rot1 = view1.findViewById(R.id.type_rotation_vector_text);
        rot2 = view1.findViewById(R.id.rotation_vector_description_text);
        rot3 = view1.findViewById(R.id.rotation_vector_description_text_1);
        mag1 = view1.findViewById(R.id.type_magnetic_field_text);
        mag2 = view1.findViewById(R.id.magnetic_field_description_text);
        orn = view1.findViewById(R.id.type_orientation_text);
    }

    /**
     * Ignores which box changed and its new state, and rebuilds the full string from every
     * checkbox. Disabled groups keep and re-save the values restored at startup. Example: with
     * only gy_y checked the result has a single '1' at index 7, the second position of the third
     * triple.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        sensor_data = (acc_gra_x.isChecked() ? "1" : "0") + (acc_gra_y.isChecked() ? "1" : "0") + (acc_gra_z.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (acc_x.isChecked() ? "1" : "0") + (acc_y.isChecked() ? "1" : "0") + (acc_z.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (gy_x.isChecked() ? "1" : "0") + (gy_y.isChecked() ? "1" : "0") + (gy_z.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (gy_nodrift_x.isChecked() ? "1" : "0") + (gy_nodrift_y.isChecked() ? "1" : "0") + (gy_nodrift_z.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (gy_drift_x.isChecked() ? "1" : "0") + (gy_drift_y.isChecked() ? "1" : "0") + (gy_drift_z.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (gra_x.isChecked() ? "1" : "0") + (gra_y.isChecked() ? "1" : "0") + (gra_z.isChecked() ? "1" : "0");
        // These four characters bring the length to 22, and the next two lines add three each,
        // reaching the 28 that checkbox_check requires.
        sensor_data = sensor_data + (rot_x.isChecked() ? "1" : "0") + (rot_y.isChecked() ? "1" : "0") + (rot_z.isChecked() ? "1" : "0") + (rot_scalar.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (mag_x.isChecked() ? "1" : "0") + (mag_y.isChecked() ? "1" : "0") + (mag_z.isChecked() ? "1" : "0");
        sensor_data = sensor_data + (orn_azimuth.isChecked() ? "1" : "0") + (orn_pitch.isChecked() ? "1" : "0") + (orn_roll.isChecked() ? "1" : "0");
        // A new handler is created per change, just as for the read, so no storage object is kept
        // between calls.
        storage_request_handle storage_request_handle = new storage_request_handle();
        storage_request_handle.storage_write_request(3, "sensors", sensor_data);
    }

    /**
     * Enables a group and attaches the listener only when SensorManager reports a default sensor
     * of that type. Boxes in missing groups are disabled and never get a listener, but still hold
     * whatever checkbox_check restored.
     */
    private void sensor_check() {
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            acc2.setEnabled(true);
            acc_gra_x.setEnabled(true);
            acc_gra_y.setEnabled(true);
            acc_gra_z.setEnabled(true);
            acc_gra_x.setOnCheckedChangeListener(this);
            acc_gra_y.setOnCheckedChangeListener(this);
            acc_gra_z.setOnCheckedChangeListener(this);
        } else {
            acc2.setEnabled(false);
            acc_gra_x.setEnabled(false);
            acc_gra_y.setEnabled(false);
            acc_gra_z.setEnabled(false);
        }
        // The linear acceleration sensor controls the second accelerometer triple and its
        // description acc3, separately from the plain accelerometer above.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null) {
            acc3.setEnabled(true);
            acc_x.setEnabled(true);
            acc_y.setEnabled(true);
            acc_z.setEnabled(true);
            acc_x.setOnCheckedChangeListener(this);
            acc_y.setOnCheckedChangeListener(this);
            acc_z.setOnCheckedChangeListener(this);
        } else {
            acc3.setEnabled(false);
            acc_x.setEnabled(false);
            acc_y.setEnabled(false);
            acc_z.setEnabled(false);
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            gy2.setEnabled(true);
            gy_x.setEnabled(true);
            gy_y.setEnabled(true);
            gy_z.setEnabled(true);
            gy_x.setOnCheckedChangeListener(this);
            gy_y.setOnCheckedChangeListener(this);
            gy_z.setOnCheckedChangeListener(this);
        } else {
            gy2.setEnabled(false);
            gy_x.setEnabled(false);
            gy_y.setEnabled(false);
            gy_z.setEnabled(false);
        }
        // One uncalibrated gyroscope check controls both the gy_nodrift and gy_drift triples and
        // both description lines gy3 and gy4.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED) != null) {
            gy3.setEnabled(true);
            gy4.setEnabled(true);
            gy_nodrift_x.setEnabled(true);
            gy_nodrift_y.setEnabled(true);
            gy_nodrift_z.setEnabled(true);
            gy_drift_z.setEnabled(true);
            gy_drift_y.setEnabled(true);
            gy_drift_x.setEnabled(true);
            gy_nodrift_z.setOnCheckedChangeListener(this);
            gy_nodrift_y.setOnCheckedChangeListener(this);
            gy_nodrift_x.setOnCheckedChangeListener(this);
            gy_drift_x.setOnCheckedChangeListener(this);
            gy_drift_y.setOnCheckedChangeListener(this);
            gy_drift_z.setOnCheckedChangeListener(this);
        } else {
            gy3.setEnabled(false);
            gy4.setEnabled(false);
            gy_nodrift_x.setEnabled(false);
            gy_nodrift_y.setEnabled(false);
            gy_nodrift_z.setEnabled(false);
            gy_drift_z.setEnabled(false);
            gy_drift_y.setEnabled(false);
            gy_drift_x.setEnabled(false);
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            gra2.setEnabled(true);
            gra_x.setEnabled(true);
            gra_y.setEnabled(true);
            gra_z.setEnabled(true);
            gra_x.setOnCheckedChangeListener(this);
            gra_y.setOnCheckedChangeListener(this);
            gra_z.setOnCheckedChangeListener(this);
        } else {
            gra2.setEnabled(false);
            gra_x.setEnabled(false);
            gra_y.setEnabled(false);
            gra_z.setEnabled(false);
        }
        // Rotation vector enables four boxes, including rot_scalar, and two description lines.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null) {
            rot2.setEnabled(true);
            rot3.setEnabled(true);
            rot_x.setEnabled(true);
            rot_y.setEnabled(true);
            rot_z.setEnabled(true);
            rot_scalar.setEnabled(true);
            rot_x.setOnCheckedChangeListener(this);
            rot_y.setOnCheckedChangeListener(this);
            rot_z.setOnCheckedChangeListener(this);
            rot_scalar.setOnCheckedChangeListener(this);
        } else {
            rot2.setEnabled(false);
            rot3.setEnabled(false);
            rot_x.setEnabled(false);
            rot_y.setEnabled(false);
            rot_z.setEnabled(false);
            rot_scalar.setEnabled(false);

        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            mag2.setEnabled(true);
            mag_x.setEnabled(true);
            mag_y.setEnabled(true);
            mag_z.setEnabled(true);
            mag_x.setOnCheckedChangeListener(this);
            mag_y.setOnCheckedChangeListener(this);
            mag_z.setOnCheckedChangeListener(this);
        } else {
            mag2.setEnabled(false);
            mag_x.setEnabled(false);
            mag_y.setEnabled(false);
            mag_z.setEnabled(false);
        }
        // Orientation has no sensor type of its own here; it needs both an accelerometer and a
        // magnetic field sensor, so if either is missing, azimuth, pitch and roll stay disabled.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            orn.setEnabled(true);
            orn_azimuth.setEnabled(true);
            orn_pitch.setEnabled(true);
            orn_roll.setEnabled(true);
            orn_pitch.setOnCheckedChangeListener(this);
            orn_roll.setOnCheckedChangeListener(this);
            orn_azimuth.setOnCheckedChangeListener(this);
        } else {
            orn.setEnabled(false);
            orn_azimuth.setEnabled(false);
            orn_roll.setEnabled(false);
            orn_pitch.setEnabled(false);
        }

    }
}
