/*
 * Screen for setting minimum and maximum values for red, green, blue and intensity. Four cards
 * show the stored ranges. set_progress_value reads the ranges through storage_request_handle with
 * first argument 3 into the min and max fields and the labels. Clicking a card opens a dialog with
 * two number pickers from 0 to 1024, seeded with that card's range. Saving writes the pair back
 * under the card's keys only when the minimum is strictly below the maximum, then reruns
 * set_progress_value so the labels and fields show the new range.
 */
package peltetia.ashish.anduino_connect.settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.database.storage_request_handle;

public class setting23_rgb extends Activity implements View.OnClickListener {

    LinearLayout app_bar_layout;
    TextView app_bar_tittle;
    /**
     * p1 to p4 are the labels for red, green, blue and intensity, matching cards c1 to c4.
     */
    TextView p1,p2,p3,p4;
    CardView c1,c2,c3,c4;

    ImageView back_arrow;
    /**
     * Scratch strings for the last pair read from storage; each channel's read overwrites them.
     */
    String status_min="";
    String status_max="";
    /**
     * The last pair written by a dialog save, as decimal text.
     */
    String min,max;
    /**
     * Current range per channel, with index 1 red, 2 green, 3 blue and 4 intensity; each stays 0
     * until a stored pair parses, and the values seed the pickers.
     */
    int min1= 0;
    int max1 = 0;
    int min2= 0;
    int max2 = 0;
    int min3= 0;
    int max3 = 0;
    int min4= 0;
    int max4 = 0;

    /**
     * d is rebuilt on every card click; np1 picks the minimum and np2 the maximum.
     */
    Dialog d;
    NumberPicker np1,np2;

    /**
     * Records which card, 1 to 4, opened the current dialog.
     */
    int dialog_selected=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout_bar_view);
        app_bar_layout=findViewById(R.id.help_layout);
        app_bar_tittle=findViewById(R.id.heading_help);
        app_bar_tittle.setText(R.string.setting_cat23);


        final View inflate = View.inflate(this, R.layout.setting_progressbar, null);

        c1=inflate.findViewById(R.id.card1);
        c2=inflate.findViewById(R.id.card2);
        c3=inflate.findViewById(R.id.card3);
        c4=inflate.findViewById(R.id.card4);

        p1=inflate.findViewById(R.id.progress_red);
        p2=inflate.findViewById(R.id.progress_green);
        p3=inflate.findViewById(R.id.progress_blue);
        p4=inflate.findViewById(R.id.progress_led);

        c1.setOnClickListener(this);
        c2.setOnClickListener(this);
        c3.setOnClickListener(this);
        c4.setOnClickListener(this);


        set_progress_value();

        app_bar_layout.addView(inflate);


        back_arrow=findViewById(R.id.im_arrow_back_help);
        back_arrow.setOnClickListener(view -> finish());
    }

    private void set_progress_value() {
        // For each channel the max key is read before the min key, and the channel is updated only
        // when both strings are non-empty.
        status_max=new storage_request_handle().storage_read_request(3,"redmax");
        status_min=new storage_request_handle().storage_read_request(3, "redmin");
        if (!(status_max.equals(""))&&!(status_min.equals(""))){
            try {
               // With stored "100" and "900" this sets min1 to 100 and max1 to 900, and the label
               // reads the minimum text, "100 ", the maximum text, then "900". If parsing fails,
               // the exception is swallowed and the label keeps its earlier text; if only the max
               // string is bad, min1 has already taken the new value.
               min1 = Integer.parseInt(status_min);
                max1 = Integer.parseInt(status_max);
                p1.setText(getString(R.string.minimum));
                p1.append(min1+" ");
                p1.append(getString(R.string.maximum));
                p1.append(String.valueOf(max1));
            }catch (Exception e){}
        }

        status_max=new storage_request_handle().storage_read_request(3,"greenmax");
        status_min=new storage_request_handle().storage_read_request(3, "greenmin");
        if (!(status_max.equals(""))&&!(status_min.equals(""))){
            try {
                min2 = Integer.parseInt(status_min);
                max2 = Integer.parseInt(status_max);
                p2.setText(getString(R.string.minimum));
                p2.append(min2+" ");
                p2.append(getString(R.string.maximum));
                p2.append(String.valueOf(max2));
            }catch (Exception e){}
        }

        status_max=new storage_request_handle().storage_read_request(3,"bluemax");
        status_min=new storage_request_handle().storage_read_request(3, "bluemin");
        if (!(status_max.equals(""))&&!(status_min.equals(""))){
            try {
                min3 = Integer.parseInt(status_min);
                max3 = Integer.parseInt(status_max);
                p3.setText(getString(R.string.minimum));
                p3.append(min3+" ");
                p3.append(getString(R.string.maximum));
                p3.append(String.valueOf(max3));
            }catch (Exception e){}
        }

        status_max=new storage_request_handle().storage_read_request(3,"intensitymax");
        status_min=new storage_request_handle().storage_read_request(3, "intensitymin");
        if (!(status_max.equals(""))&&!(status_min.equals(""))){
            try {
                min4 = Integer.parseInt(status_min);
                max4 = Integer.parseInt(status_max);
                p4.setText(getString(R.string.minimum));
                p4.append(min4+" ");
                p4.append(getString(R.string.maximum));
                p4.append(String.valueOf(max4));
            }catch (Exception e){}
        }
    }

    @Override
    public void onClick(View view) {
        // A new dialog and new pickers are built on each click, so no listener or value carries
        // over from the previous dialog.
        d=new Dialog(this);
        d.setContentView(R.layout.setting_progressbar_dialog);

        np1 = d.findViewById(R.id.numberPicker1);
        np2 = d.findViewById(R.id.numberPicker2);

        Button b1=d.findViewById(R.id.save);
        Button b2=d.findViewById(R.id.cancel);

        // Both pickers span 0 to 1024 and do not wrap, so scrolling stops at the ends instead of
        // jumping from 1024 to 0.
        np1.setMaxValue(1024);
        np1.setMinValue(0);

        np2.setMaxValue(1024);
        np2.setMinValue(0);

        np1.setWrapSelectorWheel(false);
        np2.setWrapSelectorWheel(false);

        // Only c1 to c4 register this listener, so exactly one of the four branches runs and
        // installs the save handler for its channel.
        if (view.getId() == c1.getId()){
            d.setTitle(getString(R.string.set_red_val));
            dialog_selected=1;
            // The pickers open on the channel's current range, which is 0 and 0 if nothing is
            // stored yet.
            np1.setValue(min1);
            np2.setValue(max1);

            b1.setOnClickListener(saveView -> {

                // Clearing focus commits any number typed into a picker's text field before
                // getValue reads it.
                np1.clearFocus();
                np2.clearFocus();

                // The comparison is strict: min 100 with max 900 is saved, while 512 with 512, or
                // 900 with 100, only shows the error toast and leaves the dialog open.
                if (np1.getValue() < np2.getValue()){
                    min= np1.getValue()+"";
                    max= np2.getValue()+"";
                    // The min key is written before the max key, both with first argument 3, the
                    // same one set_progress_value reads with.
                    new storage_request_handle().storage_write_request(3,"redmin",min);
                    new storage_request_handle().storage_write_request(3,"redmax",max);
                    d.cancel();
                    // Rereading storage refreshes this card's label and min1 and max1, so the next
                    // dialog opens on the saved range.
                    set_progress_value();
                }//if min< max ends
                else {
                    Toast.makeText(this,getString(R.string.toast_minmax_error),Toast.LENGTH_LONG).show();
                }

            });//action on dialog save


        }//card 1 clicked




        // Same flow as the red card, using the green keys and min2 and max2.
        if (view.getId() == c2.getId()){
            d.setTitle(getString(R.string.set_green_val));
            dialog_selected=2;
            np1.setValue(min2);
            np2.setValue(max2);

            b1.setOnClickListener(saveView -> {
                np1.clearFocus();
                np2.clearFocus();

                if (np1.getValue() < np2.getValue()){
                    min= np1.getValue()+"";
                    max= np2.getValue()+"";
                    new storage_request_handle().storage_write_request(3,"greenmin",min);
                    new storage_request_handle().storage_write_request(3,"greenmax",max);
                    d.cancel();
                    set_progress_value();
                }//if min< max ends
                else {
                    Toast.makeText(this,getString(R.string.toast_minmax_error),Toast.LENGTH_LONG).show();
                }

            });//action on dialog save

        }//card 2 clicked




        // Same flow, using the blue keys and min3 and max3.
        if (view.getId() == c3.getId()){
            d.setTitle(getString(R.string.set_blue_val));
            dialog_selected=3;
            np1.setValue(min3);
            np2.setValue(max3);

            b1.setOnClickListener(saveView -> {
                np1.clearFocus();
                np2.clearFocus();

                if (np1.getValue() < np2.getValue()){
                    min= np1.getValue()+"";
                    max= np2.getValue()+"";
                    new storage_request_handle().storage_write_request(3,"bluemin",min);
                    new storage_request_handle().storage_write_request(3,"bluemax",max);
                    d.cancel();
                    set_progress_value();
                }//if min< max ends
                else {
                    Toast.makeText(this,getString(R.string.toast_minmax_error),Toast.LENGTH_LONG).show();
                }

            });//action on dialog save
        }//card 3 clicked



        // Same flow, using the intensity keys and min4 and max4.
        if (view.getId() == c4.getId()){
            d.setTitle(getString(R.string.set_intensity_val));
            dialog_selected=4;
            np1.setValue(min4);
            np2.setValue(max4);

            b1.setOnClickListener(saveView -> {

                np1.clearFocus();
                np2.clearFocus();

                if (np1.getValue() < np2.getValue()){
                    min= np1.getValue()+"";
                    max= np2.getValue()+"";
                    new storage_request_handle().storage_write_request(3,"intensitymin",min);
                    new storage_request_handle().storage_write_request(3,"intensitymax",max);
                    d.cancel();
                    set_progress_value();
                }//if min< max ends
                else {
                    Toast.makeText(this,getString(R.string.toast_minmax_error),Toast.LENGTH_LONG).show();
                }

            });//action on dialog save

        }//card 4 clicked

        // Cancel closes the dialog without writing anything, whichever card opened it.
        b2.setOnClickListener(cancelView -> d.cancel());//action on dialog cancel
        // The dialog is shown only after the title, the picker values and both handlers are set.
        d.show();//dialog showed
    }
}
