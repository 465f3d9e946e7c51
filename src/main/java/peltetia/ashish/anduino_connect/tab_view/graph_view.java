/*
 * Plots numbers that arrive as text, one value per line, on a GraphView as either a line series or
 * a bar series, chosen by a stored preference. The series, the text buffer, the x counter and the
 * settings are static, so other code can call graphshow without a fragment instance, and points
 * survive the view being rebuilt. onCreateView runs initialize first, then adds the series that
 * graph_type selects. graphshow appends each parsed value to that same series. Without
 * full_version, points are plotted only while reward_point is set and the x counter stays within
 * max_data_point.
 */
package peltetia.ashish.anduino_connect.tab_view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;
import peltetia.ashish.anduino_connect.Shared_Preference.shared_preference_service;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;
import peltetia.ashish.anduino_connect.toast.toast_view;

public class graph_view extends Fragment {
    /**
     * Static and reassigned by each onCreateView; only onCreateView and onResume use it.
     */
    private static GraphView graph;
    /**
     * Static final, so appended points outlive any one view, and the same series object is
     * attached again on each view creation and resume.
     */
    private static final LineGraphSeries<DataPoint> mSeries= new LineGraphSeries<>();
    private static final BarGraphSeries<DataPoint> bSeries= new BarGraphSeries<>();

    private toast_view toastView;
    /**
     * X value of the next point, raised by 1 for each plotted line; nothing in this class lowers
     * it.
     */
    private static double graph2LastXValue=0;
    /**
     * Holds any text after the last newline until a later chunk completes the line.
     */
    private static String old_data="";
    /**
     * Passed to appendData as its maximum number of points, and in the free version also the
     * highest x that is still plotted.
     */
    private static int max_data_point=0;
    /**
     * 0 selects the line series and 1 the bar series; any other value adds and plots nothing.
     */
    private static int graph_type=0;
    private static float data;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_graph_view, container, false);
        graph = view.findViewById(R.id.graph);
        toastView=new toast_view();
        // Must run before the graph_type check below, because it loads the stored type.
        initialize();

        if (graph_type==0){
            graph.addSeries(mSeries);
        }
        else if (graph_type==1) {
            graph.addSeries(bSeries);
            // The bar colour depends on the point. Red is the integer x times 255 divided by 4,
            // and green is |y*255/6|, each at most 255. For example, x=2 and y=3 give red 127 and
            // green 127.
            bSeries.setValueDependentColor(dataPoint -> Color.rgb(Math.min((int) dataPoint.getX()*255/4, 255), (int) Math.min(Math.abs(dataPoint.getY()*255/6), 255),100));
            bSeries.setSpacing(10);
            bSeries.setDrawValuesOnTop(true);
            bSeries.setValuesOnTopColor(Color.RED);
        }

        graph.getViewport().setScalable(true); // activate horizontal zooming and scrolling
        graph.getViewport().setScalableY(true); // activate horizontal and vertical zooming and scrolling
        graph.getViewport().setScrollable(true); // activate horizontal scrolling
        graph.getViewport().setScrollableY(true); // activate vertical scrolling

        /////////////ads///////////////
        if (!Anduino_connect.full_version) {
            // The banner and the ad prompt are set up only when full_version is off.
            MobileAds.initialize(requireContext(), initializationStatus -> {
            });

            AdView mAdView = view.findViewById(R.id.adView_graph_view);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // Without reward_point the user gets a prompt, and graphshow plots nothing in the free
            // version.
            if (!Anduino_connect.reward_point) {
                toastView.toastView(getActivity(), this.getResources().getString(R.string.view_ad_required));
            }
        }

        return view;
    }


    /**
     * Both settings are stored as strings, and an empty string means 0 (line) and 50 points. If a
     * value is not numeric, the exception is swallowed, and that field and any not yet read keep
     * their earlier values; a bad graph_type means graph_setting2 is never read.
     */
    private  void initialize(){
        try {
            shared_preference_service preferences=new shared_preference_service();
            String gr=preferences.readString(getActivity(),"graph_type","");
            if (gr.equals(""))
                graph_type=0;
            else
            graph_type=Integer.parseInt(gr);

            String gp=preferences.readString(getActivity(),"graph_setting2","");
            if (gp.equals("")) {
                max_data_point=50;
            }else
            max_data_point=Integer.parseInt(gp);
        }catch (Exception e){

        }


    }

    /**
     * Buffers chunks and parses each complete line in the buffer as a float; text after the last
     * newline waits for the next chunk. For example, "12." followed by "5\n" gives 12.5, and
     * "3\n4\n" gives 3 then 4. Text that cannot be parsed plots as 0.
     */
    public static void graphshow(String data_bluetooth){
        // Appending before searching lets a line split across chunks join back together.
        old_data=old_data+data_bluetooth;
        int end;
        // Handles every complete line in this call, not just the first.
        while ((end=old_data.indexOf("\n")) >= 0){
            String temp_old_data=old_data.substring(0,end);
            // Each complete line leaves the buffer, even when its value is not plotted.
            old_data=old_data.substring(end+1);

            try{
                data=Float.parseFloat(temp_old_data);
            }catch(Exception e){
                data=0;
            }

            // The full version plots every line, and appendData with scrolling on keeps at most
            // max_data_point points.
            if (Anduino_connect.full_version){
                if (graph_type==0)
                    mSeries.appendData(new DataPoint(graph2LastXValue, data), true, max_data_point);
                else if (graph_type==1)
                    bSeries.appendData(new DataPoint(graph2LastXValue, data), true, max_data_point);

                graph2LastXValue += 1;
            }
            else {
                // With max_data_point 50, x values 0 through 50 are plotted (51 points). From then
                // on, lines are still consumed but dropped, because x only advances when a point
                // is added.
                if (Anduino_connect.reward_point && graph2LastXValue<=max_data_point) {

                    if (graph_type==0)
                        mSeries.appendData(new DataPoint(graph2LastXValue, data), true, max_data_point);
                    else if (graph_type==1)
                        bSeries.appendData(new DataPoint(graph2LastXValue, data), true, max_data_point);

                    graph2LastXValue += 1;
                }
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Adds the series again on each resume, using the graph_type from the last initialize,
        // since onResume does not reload it.
        if (graph_type==0)
            graph.addSeries(mSeries);
        else if (graph_type==1)
            graph.addSeries(bSeries);
    }

    /**
     * This and the remaining lifecycle overrides only call super.
     */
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
