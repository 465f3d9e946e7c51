/*
 * Shows long-duration toast messages, either with a context the caller passes in or with the
 * application context fetched from Anduino_connect.
 */
package peltetia.ashish.anduino_connect.toast;

import android.content.Context;
import android.widget.Toast;

import peltetia.ashish.anduino_connect.Anduino_connect;

public class toast_view {

    public void toastView(Context context,String text)
    {
        Toast.makeText(context,text,Toast.LENGTH_LONG).show();
    }

    public void toastView2(String text)
    {
        // Any exception thrown while building or showing the toast is swallowed, so toastView2
        // never throws to its caller.
        try {
        Toast.makeText(Anduino_connect.getContextOfApplication(),text,Toast.LENGTH_LONG).show();
        }
        catch (Exception ignored)
        {

        }
    }
}
