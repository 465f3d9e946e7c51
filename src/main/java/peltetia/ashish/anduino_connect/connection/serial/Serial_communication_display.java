/*
 * Shows a text report of every attached USB device. The report has a green heading, then for each
 * device its looked-up label followed by its USB descriptor fields, colored to match the day or
 * night theme. The free version also loads a banner ad. Building the report names each device
 * through Serial_device, so opening this screen can trigger that class's device logging.
 */
package peltetia.ashish.anduino_connect.connection.serial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.appTheme.dark_light_theme;

import java.util.HashMap;

/**
 * Builds the report once, in onCreate. Plugging in a device later does not refresh it.
 */
public class Serial_communication_display extends Activity {
    TextView serial_info;
    StringBuilder info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_serial_display);
        serial_info = findViewById(R.id.display_serial_information);

        String color_str = getString(R.string.usb_serial_device_info);
        Spannable spannable = new SpannableString(color_str);
        // The heading string is colored green over its whole length.
        spannable.setSpan(new ForegroundColorSpan(Color.GREEN), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        serial_info.setText(spannable);

        // Collects the text for all devices. A null manager or an empty device list leaves it
        // empty, so only the heading is shown.
        info=new StringBuilder();
        UsbManager m = (UsbManager)getSystemService(Context.USB_SERVICE);
        if (m != null) {
            HashMap<String, UsbDevice> deviceList = m.getDeviceList();
            for (UsbDevice device : deviceList.values()){
                info.append(getString(R.string.device_name));
                // getDeviceName also checks preferences and may post this device's details, as it
                // does during a connection scan.
                Serial_device serial_device = new Serial_device();
                String device_names = serial_device.getDeviceName(device);
                info.append(device_names);
                // Manufacturer, product name and serial number need API 21, and version needs API
                // 23. On older releases those lines are left out. A null value is appended as the
                // text "null". Android 10 and later refuse the serial number of a device the app
                // has no permission for; that line is then left empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                { info.append(getString(R.string.device_manufacture)); info.append(device.getManufacturerName()); }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                { info.append(getString(R.string.product_name));   info.append(device.getProductName()); }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                { info.append(getString(R.string.serial_number));  try { info.append(device.getSerialNumber()); } catch (SecurityException ignored) { } }
                // The IDs are written as lowercase hex without padding; for example, product ID
                // 0x0043 appears as "43".
                info.append(getString(R.string.product_ids));      info.append(Integer.toHexString(device.getProductId()));
                info.append(getString(R.string.vendor_ids));       info.append(Integer.toHexString(device.getVendorId()));
                info.append(getString(R.string.device_ids));       info.append(Integer.toHexString(device.getDeviceId()));
                // The protocol, class, subclass and describeContents values are written in
                // decimal.
                info.append(getString(R.string.device_protocol));  info.append(device.getDeviceProtocol());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                { info.append(getString(R.string.device_version)); info.append(device.getVersion()); }
                info.append(getString(R.string.device_class));     info.append(device.getDeviceClass());
                info.append(getString(R.string.device_sub_class)); info.append(device.getDeviceSubclass());
                info.append(getString(R.string.describe_contents));info.append(device.describeContents());
                // This is the platform's own device name, which differs from the looked-up label
                // appended above.
                info.append(getString(R.string.device_details));   info.append(device.getDeviceName());
            }
        }

        Spannable txt = new SpannableString(info.toString());
        // The text is white in night mode and black otherwise, and the color spans the whole
        // report.
        int color = new dark_light_theme().isNightModeEnabled(this) ? Color.WHITE : Color.BLACK;
        txt.setSpan(new ForegroundColorSpan(color), 0, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append keeps the green heading and adds the report after it.
        serial_info.append(txt);

        // Ads are shown only when full_version is false. The ad view stays hidden unless this
        // branch makes it visible. The initialization callback does nothing.
        if(!Anduino_connect.full_version) {
            MobileAds.initialize(getApplicationContext(), initializationStatus -> {
            });
            AdView mAdView=findViewById(R.id.adView_connect_serial);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
