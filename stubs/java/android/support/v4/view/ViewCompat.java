// Stand-in for support-v4 27.1.1 (not served), which the graphview library calls: hands on to View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
