/*
 * Activity that shows help content in two modes, chosen by the "view" extra. With "get" it reads
 * the rows cached under the heading passed as "app_layout_bar_view" and shows one card per row.
 * Tapping a card starts item_view again in the other mode with that row's heading and content. Any
 * other "view" value, or none, shows the single heading and content taken from the extras.
 * Transition animations are turned off on launch and on leaving.
 */
package peltetia.ashish.anduino_connect.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.database.app_database;

import java.util.Objects;

public class item_view extends Activity {
    LinearLayout help_layout;
    app_database file;
    String heading="",content="";
    TextView heading_help;
    ImageView arrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout_bar_view);

        Intent intent = getIntent();

        help_layout = findViewById(R.id.help_layout);
        // The title bar always shows this value, even in the second mode where heading is replaced
        // below.
        heading = intent.getStringExtra("app_layout_bar_view");
        heading_help = findViewById(R.id.heading_help);
        heading_help.setText(heading);
        file = new app_database(this, 2);
        // Objects.equals treats a missing extra as not "get", which selects the single-item mode.
        if(Objects.equals(intent.getStringExtra("view"), "get")){
            help_view();
        }else {
            heading = intent.getStringExtra("heading");
            content = intent.getStringExtra("content");
            view_info();
        }
        arrow = findViewById(R.id.im_arrow_back_help);
        arrow.setOnClickListener(v -> {
            finish();
            overridePendingTransition(0,0);
        });
    }

    private void view_info(){
        View child = View.inflate(this, R.layout.help_layout_view, null);

        TextView heading_help_item = child.findViewById(R.id.help_item);
        heading_help_item.setText(heading);
        TextView content_help_item = child.findViewById(R.id.help_hide_item);
        content_help_item.setText(content);
        help_layout.addView(child);
    }
    private void help_view(){

        file.open();
        String main_file = file.get_help_db(heading);
        file.close();
        try {
            // entries are stored as '~'-separated fields
            while (!main_file.equals("")){
                View child = View.inflate(this, R.layout.card_view_simple, null);
                // Entries have three '~'-terminated fields, with the heading second and the
                // content third: "7~Q~A~" gives card "Q" carrying content "A".
                main_file = main_file.substring(main_file.indexOf('~')+1);
                TextView head = child.findViewById(R.id.simple_front_card_heading);
                String heading1 = main_file.substring(0,main_file.indexOf('~'));
                head.setText(heading1);
                main_file = main_file.substring(main_file.indexOf('~')+1);
                String content1 = main_file.substring(0,main_file.indexOf('~'));
                main_file = main_file.substring(main_file.indexOf('~')+1);
                CardView cc = child.findViewById(R.id.simple_front_card);

                cc.setOnClickListener(view -> {

                    Intent intent = new Intent(this, item_view.class);
                    intent.putExtra("view","get2");
                    intent.putExtra("heading",heading1);
                    intent.putExtra("content",content1);
                    // Keeps the parent heading as the title of the next screen.
                    intent.putExtra("app_layout_bar_view",heading);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                });
                help_layout.addView(child);
            }
        }catch (Exception ignored){}
    }

    @Override
    public void onPause() {
        super.onPause();
        // Suppresses the exit animation; launches already set FLAG_ACTIVITY_NO_ANIMATION.
        overridePendingTransition(0, 0);
    }
}
