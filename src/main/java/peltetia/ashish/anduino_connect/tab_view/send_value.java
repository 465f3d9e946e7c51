/*
 * Drives a nine-button keypad plus a free-text field that send values to the device and echo them
 * into a log view. Button labels and values come from app_database rows 1 to 9 when storage
 * permission is set. Otherwise they fall back to 1 through 9. Every sent value is wrapped with a
 * prefix mod1 and suffix mod chosen from the line-ending settings. Sent text (through show_value)
 * and received text (through the static receive_show) both go to the log and to the static
 * data_text, which restores the log on resume. While saving is on, they are also appended to
 * Data_log.txt. Tapping the log toggles saving through a menu, and long-pressing a button opens an
 * editor screen.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import peltetia.ashish.anduino_connect.database.app_database;
import peltetia.ashish.anduino_connect.tab_view.sending_interface.send_interface;
import peltetia.ashish.anduino_connect.toast.toast_view;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class send_value extends Fragment implements View.OnClickListener , View.OnLongClickListener {
    private shared_preference_service sharedPreferenceService;
    /**
     * Accumulates every sent and received string. It is static, so it outlives the view, and
     * onResume copies it back into the log.
     */
    private static String data_text="";
    private ImageView imageView_send;
    private LinearLayout linearLayout;
    private EditText editText;
    private Activity activity;
    private Button b1,b2,b3,b4,b5,b6,b7,b8,b9;
    /**
     * Values sent by b1 to b9 in the same order. They are filled from database rows 1 to 9 or by
     * setDefaultValue.
     */
    private String v1,v2,v3,v4,v5,v6,v7,v8,v9;
    /**
     * Set through the log's popup menu. It is static so that receive_show can see it.
     */
    private static boolean saving=false;
    private static ScrollView sv;
    private static TextView t;
    static toast_view toastView;

    /**
     * mod is appended after and mod1 placed before each sent value. set_name_value rebuilds both.
     */
    private static String mod="",mod1 = "";

    /**
     * Folder and file are fixed once when the class loads, under the public Downloads directory.
     */
    private static final File path=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS+"/Connect Anduino/");
    private static final File file=new File(path,"Data_log.txt");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_send_value, container, false);

        t=rootView.findViewById(R.id.text_display);
        sv=rootView.findViewById(R.id.sview);
        t.setMovementMethod(new ScrollingMovementMethod());

        b1=rootView.findViewById(R.id.b1);
        b2=rootView.findViewById(R.id.b2);
        b3=rootView.findViewById(R.id.b3);
        b4=rootView.findViewById(R.id.b4);
        b5=rootView.findViewById(R.id.b5);
        b6=rootView.findViewById(R.id.b6);
        b7=rootView.findViewById(R.id.b7);
        b8=rootView.findViewById(R.id.b8);
        b9=rootView.findViewById(R.id.b9);

        editText=rootView.findViewById(R.id.send_command);
        linearLayout=rootView.findViewById(R.id.send_keypad);
        imageView_send=rootView.findViewById(R.id.send_command_button);

        toastView=new toast_view();
        sharedPreferenceService=new shared_preference_service();

        b1.setOnClickListener(this);    //Setting onClickListener
        b2.setOnClickListener(this);
        b3.setOnClickListener(this);
        b4.setOnClickListener(this);
        b5.setOnClickListener(this);
        b6.setOnClickListener(this);
        b7.setOnClickListener(this);
        b8.setOnClickListener(this);
        b9.setOnClickListener(this);

        b1.setOnLongClickListener(this);   //Setting onLongClickListener
        b2.setOnLongClickListener(this);
        b3.setOnLongClickListener(this);
        b4.setOnLongClickListener(this);
        b5.setOnLongClickListener(this);
        b6.setOnLongClickListener(this);
        b7.setOnLongClickListener(this);
        b8.setOnLongClickListener(this);
        b9.setOnLongClickListener(this);

        imageView_send.setOnClickListener(this);

        t.setOnClickListener(this::showFilterPopup);

        // Hide the keypad buttons while the soft keyboard takes up the screen
        editText.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            Rect r = new Rect();

            editText.getWindowVisibleDisplayFrame(r);
            int screenHeight = editText.getRootView()
                    .getHeight();

            double keypadHeight = screenHeight - r.bottom;

            // The visible frame's bottom is compared with the root height. For a 2000 px root and
            // r.bottom 1200, 800 px are hidden, which is over 300 (15%), so the keypad hides. With
            // r.bottom 1950 only 50 px are hidden and the keypad shows.
            if (keypadHeight > screenHeight * 0.15) {
                linearLayout.setVisibility(View.GONE);
            } else
                linearLayout.setVisibility(View.VISIBLE);

            // Runs on every layout pass, keeping the newest log text in view as the layout
            // changes.
            sv.fullScroll(View.FOCUS_DOWN);
        });

        set_name_value();

        return rootView;
    }
    private void show_value(String s)
    {
        // The file is written before the view is updated, so the log file and the screen get the
        // same text.
        if(saving)
            save_to_file(s);

        t.append(s);
        sv.fullScroll(ScrollView.FOCUS_DOWN);
        data_text+=s;
    }

    private static void save_to_file(String s) {    //Saving data to file called Data_log

        // Creates the folder and file on demand. Opening the stream in append mode makes the log
        // grow across sessions instead of being overwritten.
        if(!path.exists())path.mkdirs();

        if(!file.exists())
        {
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A failed create only shows a toast; the write below is still attempted.
                toastView.toastView(Anduino_connect.getContextOfApplication(),Anduino_connect.getContextOfApplication().getString(R.string.file_create_error));
            }
        }
        try
        {
            FileOutputStream fileOutputStream=new FileOutputStream(file,true);
            OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.append(s);
            // Closing the writer pushes its buffered characters into the file.
            outputStreamWriter.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (IOException ioe)
        {
            toastView.toastView(Anduino_connect.getContextOfApplication(),Anduino_connect.getContextOfApplication().getString(R.string.file_write_error));
        }

    }

    private void showFilterPopup(View v) {  //Saved data menu popup

        // Uses the activity kept by onAttach as the popup's context.
        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.start_saving) {
                // Saving can be turned on only in the full version; the toast shows the folder
                // where the log is written.
                if(Anduino_connect.full_version)
                {
                    saving=true;
                    toastView.toastView(getActivity(),path.toString());
                }
                else
                {
                    toastView.toastView(getActivity(),getResources().getString(R.string.purchase_required));
                }
                return true;
            } else if (id == R.id.stop_saving) {
                saving=false;
                return true;
            } else if (id == R.id.load_data) {
                toastView.toastView(getActivity(),"Will be available in next update!!!");
                return true;
            }
            // Returning false leaves unknown menu items to default handling.
            return false;
        });
        popup.show();
    }

    /**
     * Static entry point for incoming data. It follows the same steps as show_value so that
     * received and sent text are logged alike.
     */
    public static void receive_show(String message) {

        if(saving)
            save_to_file(message);
        t.append(message);
        sv.fullScroll(ScrollView.FOCUS_DOWN);
        data_text+=message;
    }

    private void set_name_value() {             //Setting name and value of each buttons

        // The database is read only when storage_permission is set; otherwise the defaults are
        // used and the user is asked to allow storage.
        if(Anduino_connect.storage_permission)
        {
            try{
                app_database appDatabase=new app_database(getActivity(), 1);
                appDatabase.open();
                v1=appDatabase.getdatavalue(1);
                v2=appDatabase.getdatavalue(2);
                v3=appDatabase.getdatavalue(3);
                v4=appDatabase.getdatavalue(4);
                v5=appDatabase.getdatavalue(5);
                v6=appDatabase.getdatavalue(6);
                v7=appDatabase.getdatavalue(7);
                v8=appDatabase.getdatavalue(8);
                v9=appDatabase.getdatavalue(9);

                String s=appDatabase.getdataname(1);
                b1.setText(s);
                s=appDatabase.getdataname(2);
                b2.setText(s);
                s=appDatabase.getdataname(3);
                b3.setText(s);
                s=appDatabase.getdataname(4);
                b4.setText(s);
                s=appDatabase.getdataname(5);
                b5.setText(s);
                s=appDatabase.getdataname(6);
                b6.setText(s);
                s=appDatabase.getdataname(7);
                b7.setText(s);
                s=appDatabase.getdataname(8);
                b8.setText(s);
                s=appDatabase.getdataname(9);
                b9.setText(s);

                appDatabase.close();

                // Defaults apply only when all nine values and all nine labels are empty, so a
                // single filled button keeps the database contents.
                if(v1.equals("")&&v2.equals("")&&v3.equals("")&&v4.equals("")&&v5.equals("")&&v6.equals("")&&v7.equals("")&&v8.equals("")&&v9.equals(""))
                    if(b1.getText().equals("")&&b2.getText().equals("")&&b3.getText().equals("")&&b4.getText().equals("")&&b5.getText().equals("")&&b6.getText().equals("")&&b7.getText().equals("")&&b8.getText().equals("")&&b9.getText().equals(""))
                    {
                        setDefaultValue();
                    }

                // Both are cleared first, so a line ending from an earlier setting does not carry
                // over.
                mod1="";
                mod="";
                // A value matching no case, such as "No line ending", leaves both empty. For
                // example "Both CR and NL" makes the button value "5" go out as "5\r\n".
                String value=sharedPreferenceService.readString(getActivity(),"escape_setting1","No line ending");
                switch (value)
                {
                    case "Newline":
                        mod = "\n";
                        break;
                    case "Carriage return":
                        mod = "\r";
                        break;
                    case "Both NL and CR":
                        mod = "\n\r";
                        break;
                    case "Both CR and NL":
                        mod = "\r\n";
                        break;
                    case "Custom":
                        // For "Custom", escape_setting2 decides whether the escape_setting3 text
                        // goes before or after the value. Its default "\\n" is a backslash and an
                        // n, not a line break.
                        value=sharedPreferenceService.readString(getActivity(),"escape_setting2","Starting");
                        if(value.equals("Starting"))
                        {
                            mod1 = sharedPreferenceService.readString(getActivity(),"escape_setting3", "\\n");
                        }else if(value.equals("Ending"))
                        {
                            mod = sharedPreferenceService.readString(getActivity(),"escape_setting3", "\\n");
                        }
                        break;
                    case "Newline starting":
                        mod1 = "\n";
                        break;
                    case "Carriage return starting":
                        mod1 = "\r";
                        break;
                    case "Both NL and CR starting":
                        mod1 = "\n\r";
                        break;
                    case "Both CR and NL starting":
                        mod1 = "\r\n";
                        break;
                }
            }
            catch (Exception e)
            {
                // Any failure while reading falls back to the defaults; mod and mod1 keep whatever
                // was assigned before the failure.
                setDefaultValue();
                toastView.toastView(getActivity(),getResources().getString(R.string.toast_message_8));
            }

        }
        else
        {
            setDefaultValue();
            toastView.toastView(getActivity(),getResources().getString(R.string.toast_allow_storage));
        }

    }

    private void setDefaultValue() {        //Setting default value and name to each buttons
        v1="1";
        v2="2";
        v3="3";
        v4="4";
        v5="5";
        v6="6";
        v7="7";
        v8="8";
        v9="9";
        b1.setText("1");
        b2.setText("2");
        b3.setText("3");
        b4.setText("4");
        b5.setText("5");
        b6.setText("6");
        b7.setText("7");
        b8.setText("8");
        b9.setText("9");
    }

    @Override
    public void onClick(View view) {

        // Stays empty unless the clicked view matches a button or the send icon, so only the
        // prefix and suffix would be sent.
        String value="";

        if(b1.getId()==view.getId())
            value=v1;
        else if(b2.getId()==view.getId())
            value=v2;
        else if(b3.getId()==view.getId())
            value=v3;
        else if(b4.getId()==view.getId())
            value=v4;
        else if(b5.getId()==view.getId())
            value=v5;
        else if(b6.getId()==view.getId())
            value=v6;
        else if(b7.getId()==view.getId())
            value=v7;
        else if(b8.getId()==view.getId())
            value=v8;
        else if(b9.getId()==view.getId())
            value=v9;
        else if(imageView_send.getId()==view.getId())
        {
            value=editText.getText().toString();
            // The field is cleared right after its text is read, whether or not the send succeeds.
            editText.setText("");
        }

        // With mod1 "" and mod "\n", button value "7" becomes "7\n".
        value=mod1+value+mod;

        // The value is logged only if send reports success, and the log shows it with its prefix
        // and suffix.
        if(new send_interface().send(value))
            show_value(value);
    }

    @Override
    public boolean onLongClick(View view) {

        showButtonEditPopup(view);

        // The long press is consumed, so releasing the button does not also send its value.
        return true;
    }

    private void showButtonEditPopup(View v) {

        PopupMenu popup = new PopupMenu(activity, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_editbutton, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.button_edit) {
                // Implicit intent resolved by whichever activity declares the "setting21" action.
                Intent i = new Intent("setting21");
                startActivity(i);
                return true;
            }
            return false;
        });
        popup.show();
    }

    @Override
    public void onResume() {
        toastView=new toast_view();
        // Re-reads the buttons and line-ending settings so edits made on the settings screen
        // apply. The log is then rebuilt from data_text.
        set_name_value();
        t.setText(data_text);
        sv.fullScroll(ScrollView.FOCUS_DOWN);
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the popup menus and cleared in onDetach.
        if(context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity=null;
    }
}
