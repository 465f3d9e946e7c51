/*
 * Displays incoming device text in a scrolling view and lets the user copy the current text into a
 * numbered list of saved entries. Incoming data arrives through the static recieveshow, which
 * works on the static views set in the latest onCreateView. Text accumulates until a message ends
 * with a newline, and the next message then replaces the display, so the view holds roughly one
 * line at a time. The save button appends the shown text as a new table row, numbered by a static
 * counter.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class save_view_data extends Fragment {
    /**
     * True once the last message ended with "\n"; the next message then replaces the display
     * instead of appending.
     */
    private static boolean old_data = false;

    private static TextView datatext1;
    toast_view toastView;
    View rootView;
    private Button save;
    private static ScrollView sv1,sv2;
    /**
     * Static count of saved rows, used both as the row id and for the shown number. It is not
     * reset in this class, so numbering continues across recreated views.
     */
    static int rowIndex;
    private static TableRow tableRow;
    private static TableLayout tableLayout;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_save_view_data, container, false);
        datatext1 = rootView.findViewById(R.id.text_display1);
        sv1 = rootView.findViewById(R.id.scview);
        datatext1.setMovementMethod(new ScrollingMovementMethod());

        tableLayout=rootView.findViewById(R.id.saved_data);

        sv2=rootView.findViewById(R.id.scview1);
        save=rootView.findViewById(R.id.save_button_tab_sv);
        toastView=new toast_view();

        save.setOnClickListener(view -> {
            // Saves only non-empty text, and only with reward_point; the scroll to the bottom
            // happens on every tap.
            if(!datatext1.getText().toString().equals(""))
            {
                if(Anduino_connect.reward_point)
                {
                    save_data(datatext1.getText().toString());

                }

            }

            sv1.fullScroll(View.FOCUS_DOWN);

        });

        if(!Anduino_connect.reward_point)toastView.toastView(getActivity(),getResources().getString(R.string.view_ad_required));

        this.rootView=rootView;
        return rootView;
    }

    /**
     * Trace: "ab" is appended; "c\n" is appended and sets old_data; then "d" replaces the text
     * with "d" and clears old_data.
     */
    public static void recieveshow(String message) {
        if (!old_data) {
            datatext1.append(message);
        } else {
            datatext1.setText(message);
            old_data = false;
        }
        if (message.endsWith("\n"))
        {
            old_data = true;
        }
        sv1.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Builds one row holding a red "n. " prefix followed by the text in black. The first save of
     * "25" shows "1. 25".
     */
    private void save_data(String s) {

        tableRow=new TableRow(rootView.getContext());
        tableRow.setId(rowIndex);
        TableRow.LayoutParams layoutParams=new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(layoutParams);
        // Light grey at alpha 50 out of 255, so the row tint is mostly transparent.
        tableRow.setBackgroundColor(Color.argb(50,191,183,187));

        TextView sl_no_textView=new TextView(rootView.getContext());

        Spannable spannable1 = new SpannableString((rowIndex+1)+". ");
        spannable1.setSpan(new ForegroundColorSpan(Color.RED), 0,
                spannable1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sl_no_textView.setText(spannable1);

        spannable1=new SpannableString(s);
        spannable1.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
                spannable1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sl_no_textView.append(spannable1);
        sl_no_textView.setId(rowIndex);
        sl_no_textView.setTextSize(20);

        tableRow.addView(sl_no_textView);


        tableLayout.addView(tableRow,new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Incremented after the row is added, so the next entry is numbered one higher.
        rowIndex++;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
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
