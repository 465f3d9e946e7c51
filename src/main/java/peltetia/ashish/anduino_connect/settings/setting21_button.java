/*
 * Screen for naming nine buttons and giving each one a value. Nine name fields and nine value
 * fields are inflated into the shared app bar layout. When the storage permission flag in
 * Anduino_connect is set, an app_database opened with argument 1 fills the fields in onCreate, and
 * the OK button writes them back as slots 1 to 9 and then closes the screen. Without the
 * permission, a toast asks for storage access and nothing is read or written; Cancel and the back
 * arrow simply finish.
 */
package peltetia.ashish.anduino_connect.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.database.app_database;

public class setting21_button extends Activity implements View.OnClickListener {
    LinearLayout app_bar_layout;
    TextView app_bar_tittle;
    /**
     * ee1 to ee9 hold the values and ed1 to ed9 the names; the digit is the slot index passed to
     * app_database, so edN and eeN always form one pair.
     */
    EditText ee1,ee2,ee3,ee4,ee5,ee6,ee7,ee8,ee9;
    EditText ed1,ed2,ed3,ed4,ed5,ed6,ed7,ed8,ed9;
    Button b1,b2;
    /**
     * Created only when storage_permission is true in onCreate; readdata and the save branch of
     * onClick use it only under that same flag.
     */
    app_database file;

    ImageView back_arrow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout_bar_view);
        app_bar_layout=findViewById(R.id.help_layout);
        app_bar_tittle=findViewById(R.id.heading_help);
        app_bar_tittle.setText(R.string.setting_cat21);

        // The form is inflated on its own and added to help_layout, so the app bar title and back
        // arrow come from app_layout_bar_view.
        final View inflate = View.inflate(this, R.layout.setting_set_buttonvaluename, null);

        ed1 = inflate.findViewById(R.id.n1);
        ed2 = inflate.findViewById(R.id.n2);
        ed3 = inflate.findViewById(R.id.n3);
        ed4 = inflate.findViewById(R.id.n4);
        ed5 = inflate.findViewById(R.id.n5);
        ed6 = inflate.findViewById(R.id.n6);
        ed7 = inflate.findViewById(R.id.n7);
        ed8 = inflate.findViewById(R.id.n8);
        ed9 = inflate.findViewById(R.id.n9);

        ee1 = inflate.findViewById(R.id.v1);
        ee2 = inflate.findViewById(R.id.v2);
        ee3 = inflate.findViewById(R.id.v3);
        ee4 = inflate.findViewById(R.id.v4);
        ee5 = inflate.findViewById(R.id.v5);
        ee6 = inflate.findViewById(R.id.v6);
        ee7 = inflate.findViewById(R.id.v7);
        ee8 = inflate.findViewById(R.id.v8);
        ee9 = inflate.findViewById(R.id.v9);

        b1 = inflate.findViewById(R.id.value_ok);
        b2 = inflate.findViewById(R.id.value_cancel);

        app_bar_layout.addView(inflate);

        b1.setOnClickListener(this);
        b2.setOnClickListener(this);


        // The permission flag is read here to decide whether to load, and it is checked again when
        // saving.
        if (Anduino_connect.storage_permission){

            file=new app_database(this,1);

            readdata();
        }else {

            Toast.makeText(this,getString(R.string.toast_allow_storage),Toast.LENGTH_LONG).show();
        }

        back_arrow=findViewById(R.id.im_arrow_back_help);
        back_arrow.setOnClickListener(view -> finish());

    }

    /**
     * Opens the database, copies the name and value of slots 1 to 9 into the matching fields and
     * closes it again; file must already be created.
     */
    private void readdata() {
        file.open();

        ed1.setText(file.getdataname(1));
        ee1.setText(file.getdatavalue(1));

        ed2.setText(file.getdataname(2));
        ee2.setText(file.getdatavalue(2));

        ed3.setText(file.getdataname(3));
        ee3.setText(file.getdatavalue(3));

        ed4.setText(file.getdataname(4));
        ee4.setText(file.getdatavalue(4));

        ed5.setText(file.getdataname(5));
        ee5.setText(file.getdatavalue(5));

        ed6.setText(file.getdataname(6));
        ee6.setText(file.getdatavalue(6));

        ed7.setText(file.getdataname(7));
        ee7.setText(file.getdatavalue(7));

        ed8.setText(file.getdataname(8));
        ee8.setText(file.getdatavalue(8));

        ed9.setText(file.getdataname(9));
        ee9.setText(file.getdatavalue(9));

        file.close();

    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so the id of the clicked view selects save or cancel.
        if (view.getId() == b1.getId()) {

            if (Anduino_connect.storage_permission){
                file.open();

                // Concatenating with "" turns the Editable text into a String; an empty field is
                // saved as an empty string.
                String n1= ed1.getText()+"";
                String v1= ee1.getText()+"";
                // The third argument is the slot, so this pair is stored as slot 1; the other
                // eight follow the same pattern.
                file.create_button_name_value_db(n1,v1,1);

                String n2= ed2.getText()+"";
                String v2= ee2.getText()+"";
                file.create_button_name_value_db(n2,v2,2);

                String n3= ed3.getText()+"";
                String v3= ee3.getText()+"";
                file.create_button_name_value_db(n3,v3,3);

                String n4= ed4.getText()+"";
                String v4= ee4.getText()+"";
                file.create_button_name_value_db(n4,v4,4);

                String n5= ed5.getText()+"";
                String v5= ee5.getText()+"";
                file.create_button_name_value_db(n5,v5,5);

                String n6= ed6.getText()+"";
                String v6= ee6.getText()+"";
                file.create_button_name_value_db(n6,v6,6);

                String n7= ed7.getText()+"";
                String v7= ee7.getText()+"";
                file.create_button_name_value_db(n7,v7,7);

                String n8= ed8.getText()+"";
                String v8= ee8.getText()+"";
                file.create_button_name_value_db(n8,v8,8);

                String n9= ed9.getText()+"";
                String v9= ee9.getText()+"";
                file.create_button_name_value_db(n9,v9,9);

                // The database is closed only after all nine writes and before the confirmation
                // toast.
                file.close();
                Toast.makeText(this,getString(R.string.toast_done),Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(this,getString(R.string.toast_allow_storage),Toast.LENGTH_LONG).show();
            }
            // The screen closes after OK whether or not anything was saved.
            finish();

        }else if (view.getId() == b2.getId()) {
            finish();
        }

    }
}
