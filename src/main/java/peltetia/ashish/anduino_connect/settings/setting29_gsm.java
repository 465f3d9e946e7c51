/*
 * Lets the user enter and save a phone number for the GSM setting, kept under the key "gsm_number"
 * through storage_request_handle. onCreate places the inflated form inside the shared app-bar
 * layout and fills the field from any stored value. It then wires a save button that writes the
 * current text and shows a confirmation toast.
 */
package peltetia.ashish.anduino_connect.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.database.storage_request_handle;

public class setting29_gsm  extends Activity {
    LinearLayout app_bar_layout;
    TextView app_bar_tittle;
    ImageView back_arrow;
    EditText gsm_number;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout_bar_view);//view
        app_bar_layout = (LinearLayout) findViewById(R.id.help_layout);
        app_bar_tittle = (TextView) findViewById(R.id.heading_help);
        app_bar_tittle.setText(R.string.setting_cat29);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.setting29_gsm, null);
        gsm_number =(EditText) view.findViewById(R.id.gsm_phone_number);
        // Runs only after gsm_number is bound, since getting_values writes into it.
        getting_values();
        Button button=(Button) view.findViewById(R.id.gsm_number_save);
        button.setOnClickListener(v -> {
            try {
                storage_request_handle storage_request_handle= new storage_request_handle();
                // Saves the text exactly as typed, an empty field included; the toast appears only
                // if this write returns without throwing.
                storage_request_handle.storage_write_request(3,"gsm_number",gsm_number.getText().toString());
                Toast.makeText(this,getString(R.string.toast_done),Toast.LENGTH_LONG).show();
            }catch (Exception e){
            }
        });
        app_bar_layout.addView(view);
        back_arrow = (ImageView) findViewById(R.id.im_arrow_back_help);
        back_arrow.setOnClickListener(v -> {
            finish();
        });
    }
    private void getting_values() {
        /*********getting value **************/
        storage_request_handle storage_request_handle = new storage_request_handle();
        String stored_number = storage_request_handle.storage_read_request(3, "gsm_number");
        // An empty stored value leaves the field as the layout defines it.
        if(!stored_number.equals("")){
            gsm_number.setText(stored_number);
        }
    }
}
