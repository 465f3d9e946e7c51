/*
 * Activity that shows a list of help topics fetched from the network and cached in app_database.
 * download_all fetches the top-level index. On success, processJson stores each row under type
 * "main" and starts a download_help for its link, which stores that topic's rows under the topic
 * heading. Only the download for last_heading, the final index row, renders the cached "main"
 * entries as cards and dismisses the progress dialog; each card opens item_view for its heading.
 * NetworkChangeReceiver drives dialog, which shows an offline banner and, after any offline event,
 * reloads everything on reconnect.
 */
package peltetia.ashish.anduino_connect.help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.constants.constant;
import peltetia.ashish.anduino_connect.database.app_database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class help extends Activity {
    ProgressDialog progressBar;
    LinearLayout help_layout,tv_check;
    ImageView arrow;
    app_database file;
    TextView heading_help,tv_check_connection;
    private BroadcastReceiver mNetworkReceiver;
    /**
     * Counts offline broadcasts and is never reset after onCreate, so once it is above zero every
     * later reconnect reloads.
     */
    public int first_time = 0;
    /**
     * Reassigned by download_all and by every download_help, so it holds the most recently started
     * task.
     */
    DownloadWebpageTask downloadWebpageTask;
    String url,last_heading= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_layout_bar_view);
        help_layout = findViewById(R.id.help_layout);
        heading_help = findViewById(R.id.heading_help);
        heading_help.setText(R.string.faq);

        first_time =0;
        View child_internet = View.inflate(this, R.layout.internet_text_display, null);
        tv_check = child_internet.findViewById(R.id.internet_text_layout);
        tv_check_connection = child_internet.findViewById(R.id.internet_message);
        // The banner is child 0 of help_layout; cleanall relies on this and removes children only
        // from index 1.
        help_layout.addView(child_internet);
        mNetworkReceiver = new NetworkChangeReceiver();
        registerNetworkBroadcastForNougat();
        progressBar = new ProgressDialog(help.this);
        progressBar.setCancelable(true);
        progressBar.setMessage("Please wait...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
        file = new app_database(this,2);
        download_all();

        arrow = findViewById(R.id.im_arrow_back_help);
        arrow.setOnClickListener(v -> {
            // A cancelled AsyncTask skips onPostExecute, so that task's callback never runs. Only
            // the task currently held in the field is cancelled.
            downloadWebpageTask.cancel(true);
            finish();
        });
    }


    private void download_all(){
        constant cons = new constant();
        url = cons.getHelp_url();
        downloadWebpageTask = new DownloadWebpageTask(data -> {

            // On success the cached help table is emptied before new rows are written. On failure,
            // or a reply without rows, the cached rows are shown as they are.
            if(data!=null && data.has("rows")) {

                file.open();
                file.delete_help_table();
                file.close();
                processJson(data);
            }
            else {
                get_main_data();
                progressBar.dismiss();
            }
        });
        // THREAD_POOL_EXECUTOR lets this task and the sub-downloads run in parallel, so they may
        // finish in any order.
        downloadWebpageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }


    private void processJson(JSONObject data){

        try {
            // Each row's "c" array is read by position, taking "v" from cell 0 as id, cell 1 as
            // heading and cell 2 as link.
            JSONArray jArray = data.getJSONArray("rows");
            // The database stays open across the loop. Sub-downloads started inside it call back
            // on the UI thread only after this callback returns, so file.close below runs before
            // any of them reopens it.
            file.open();
            for (int i=0; i < jArray.length(); i++)
            {
                JSONObject json_data = jArray.getJSONObject(i);
                JSONArray jArray_c = json_data.getJSONArray("c");
                int id = jArray_c.getJSONObject(0).getInt("v");
                String heading = jArray_c.getJSONObject(1).getString("v");
                String link = jArray_c.getJSONObject(2).getString("v");
                write_file(id,heading,link,"main");
                new download_help(link,heading);
                // After the loop this holds the final row's heading. With an empty rows array no
                // sub-download starts, so nothing here renders the list or dismisses the dialog.
                last_heading = heading;

            }
            file.close();

        } catch (JSONException ignored) {
            // The rows stored so far are shown at once, and no sub-download shows them again.
            file.close();
            last_heading = "";
            get_main_data();
            progressBar.dismiss();
        }
    }

    private void get_main_data(){
        file.open();
        String main_file = file.get_help_db("main");
        file.close();
        try {
            // entries are stored as '~'-separated fields
            while (!main_file.equals("")){
                View child = View.inflate(this, R.layout.card_view_simple, null);
                // Each entry is three '~'-terminated fields, with the heading second:
                // "1~Wifi~/w~2~Bt~/b~" gives cards "Wifi" and "Bt". A malformed tail makes
                // substring throw, and the catch keeps the cards already added.
                main_file = main_file.substring(main_file.indexOf('~')+1);
                TextView heading = child.findViewById(R.id.simple_front_card_heading);
                String head = main_file.substring(0,main_file.indexOf('~'));
                heading.setText(head);

                main_file = main_file.substring(main_file.indexOf('~')+1);
                CardView cc = child.findViewById(R.id.simple_front_card);
                main_file = main_file.substring(main_file.indexOf('~')+1);
                // The card passes its heading with view "get", so item_view lists the rows
                // download_help stored under that heading.
                cc.setOnClickListener(view -> {

                    Intent intent = new Intent(help.this, item_view.class);
                    intent.putExtra("view","get");
                    intent.putExtra("app_layout_bar_view",head);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(intent);

                });
                help_layout.addView(child);
            }
        }catch (Exception ignored){}
    }

    private void write_file(int id,String heading,String link,String type){
        // type is "main" for index rows, or the parent heading for a topic's rows.
        file.create_help_db(id,heading,link,type);
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {
                dialog(isOnline(context));
            }
            catch (NullPointerException ignored){}
        }

        private boolean isOnline(Context context) {
            boolean connected = false;
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = null;
                // A missing ConnectivityManager or no active network counts as offline.
                if (cm != null) {
                    networkInfo = cm.getActiveNetworkInfo();
                }
                connected = networkInfo != null && networkInfo.isConnected();
                return connected;
            }
            catch (NullPointerException ignored){
            }
            return connected;

        }
    }

    public void dialog(boolean value) {
        if (value) {
            // Coming online before any offline event (first_time 0) only hides the banner and does
            // not reload.
            if(first_time<1){
                tv_check_connection.setVisibility(View.GONE);
            }else {
                tv_check_connection.setText(getString(R.string.we_are_back));
                tv_check.setBackgroundColor(Color.GREEN);
                tv_check_connection.setTextColor(Color.WHITE);
                // The banner hides 3000 ms later, while cleanall reloads right away.
                new Handler().postDelayed(() -> tv_check_connection.setVisibility(View.GONE), 3000);
                cleanall();
            }
        } else {
            tv_check_connection.setVisibility(View.VISIBLE);
            tv_check_connection.setText(getString(R.string.could_not_connect));
            tv_check.setBackgroundColor(Color.RED);
            tv_check_connection.setTextColor(Color.WHITE);
            // The check comes before the increment, so the dialog is dismissed from the fourth
            // offline broadcast on, when first_time is 3 > 2.
            if(first_time>2)
                progressBar.dismiss();
            first_time++;
        }

    }
    private void cleanall() {
        try {
            help_layout.removeViewsInLayout(1,help_layout.getChildCount()-1);
            help_layout.removeViews(1,help_layout.getChildCount()-1);
            // Exceptions here are ignored, so download_all below still starts a fresh load.
            downloadWebpageTask.cancel(true);
        }
        catch (Exception ignored){

        }
        download_all();
        progressBar.show();
    }

    private void registerNetworkBroadcastForNougat() {
        try {
            registerReceiver(mNetworkReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }catch (Exception ignored){

        }

    }
    protected void unregisterNetworkChanges() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, such as after a failed registration; that case is ignored.
            unregisterReceiver(mNetworkReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkChanges();
    }


    /**
     * Constructing one starts the download for its link at once; the instance itself is not kept.
     */
    private class download_help{
        String head;
        download_help(String link,String head){
            this.head = head;
            downloadWebpageTask = new DownloadWebpageTask(data -> {

                if(data!=null) {
                    processJson(data);
                }
                else {
                    // The last heading's failed list still shows the stored top-level list.
                    if(last_heading.equals(head))
                        get_main_data();
                    // Any failed sub-download dismisses the dialog, not only the last one.
                    progressBar.dismiss();
                }
            });
            // The row's link is appended directly to the help URL.
            downloadWebpageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url+link);
        }

        private void processJson(JSONObject data){
            try {
                JSONArray jArray = data.getJSONArray("rows");
                file.open();
                for (int i=0; i < jArray.length(); i++)
                {
                    JSONObject json_data = jArray.getJSONObject(i);
                    JSONArray jArray_c = json_data.getJSONArray("c");
                    int id = jArray_c.getJSONObject(0).getInt("v");
                    String heading = jArray_c.getJSONObject(1).getString("v");
                    String link = jArray_c.getJSONObject(2).getString("v");
                    // Rows are stored under this topic's heading, which item_view later passes to
                    // get_help_db.
                    write_file(id,heading,link,head);

                }
                file.close();

            } catch (JSONException ignored) {
                // Rows written before a parse error stay stored.
                file.close();
            }

            // Only the final index row's download renders, even if others are still running. Those
            // others still cache their rows for item_view.
            if(last_heading.equals(head)) {
                get_main_data();
                progressBar.dismiss();
            }
        }

    }



}
