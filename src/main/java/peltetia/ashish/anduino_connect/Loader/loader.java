/*
 * Shows a spinner dialog that the user cannot dismiss and closes it on request; load must run
 * first, because cancel_loader swallows the exception thrown when no dialog exists yet.
 */
package peltetia.ashish.anduino_connect.Loader;

import android.app.ProgressDialog;
import android.content.Context;

public class loader {

    private ProgressDialog progressBar;

    public void load(Context context, String message) {
        progressBar = new ProgressDialog(context);
        progressBar.setCancelable(false);
        progressBar.setMessage(message);
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.show();
    }

    public void cancel_loader() {
        try {
            progressBar.cancel();
        } catch (Exception e) {
            
        }
    }
}
