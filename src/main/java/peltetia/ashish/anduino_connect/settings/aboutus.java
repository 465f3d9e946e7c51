/*
 * Screen that shows the app's version name and code and offers three image links. One composes a
 * feedback email prefilled with the app version and the device build details; the other two open
 * web pages in an external viewer. The version is looked up once in onCreate and captured by the
 * mail handler.
 */
package peltetia.ashish.anduino_connect.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import peltetia.ashish.anduino_connect.R;

public class aboutus extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutus);

        // infos stays null if the lookup fails; a toast is shown, and the text falls back to the
        // unknown string and code 0.
        PackageInfo infos=null;
        try {
            infos = getPackageManager().getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this,getString(R.string.toast_message_6),Toast.LENGTH_LONG).show();
        }
        String version =getString(R.string.unknown);
        int code=0;
        if(infos!=null) {
            version = infos.versionName;
            code = infos.versionCode;
        }


        TextView tv=findViewById(R.id.text_info2);
        // append keeps the label's layout text, so the result reads like "<label> 1.2" followed by
        // "Code 5" on the next line.
        tv.append(" "+version+"\nCode "+code);

        TextView tv2=findViewById(R.id.textView);
        tv2.append(getString(R.string.feedback_and_bugs));

        // The lambdas below may capture only effectively final locals, and version and code are
        // reassigned above, so final copies are taken.
        final String finalVersion = version;
        final int finalCode = code;
        ImageView imv_mail_id =findViewById(R.id.gmail);
        imv_mail_id.setClickable(true);
        imv_mail_id.setOnClickListener(view -> {
            String content = "Version SDK : " + Build.VERSION.SDK_INT+"\n"+
                    "Version code: " + Build.VERSION.CODENAME+"\n"+
                    "Version release: " + Build.VERSION.RELEASE+"\n"+
                    "Product : " + Build.PRODUCT+"\n" +
                    "Brand : " + Build.BRAND+"\n" +
                    "Model : " + Build.MODEL+"\n" +
                    "Manufacturer : " + Build.MANUFACTURER;

            // The subject carries the app name, version and code on separate lines, and the body
            // carries the device details built above.
            Uri uri = Uri.parse("mailto:"+ getString(R.string.mail_id) +"?subject="+ getString(R.string.feedback) +
                    "\n"+ getString(R.string.app_name) +"\nVersion: "+ finalVersion +"\nCode: "+ finalCode+
                    "&body="+ content +"\n\n\n\n");
            // ACTION_VIEW with a mailto URI hands the draft to whichever app handles email links.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));

        });


        ImageView imv_fb =findViewById(R.id.fb);
        imv_fb.setClickable(true);
        // Both remaining icons open a fixed web address through ACTION_VIEW.
        imv_fb.setOnClickListener(view -> {
            String url = "https://www.facebook.com/examplepage/";
            Uri uri = Uri.parse(url);

            startActivity(new Intent(Intent.ACTION_VIEW, uri));

        });

        ImageView imv_youtube =findViewById(R.id.youtube);
        imv_youtube.setClickable(true);
        imv_youtube.setOnClickListener(view -> {
            String url = "https://www.youtube.com/examplechannel";
            Uri uri = Uri.parse(url);

            startActivity(new Intent(Intent.ACTION_VIEW, uri));

        });
    }
}
