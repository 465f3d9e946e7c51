/*
 * Serves single reads and writes against a support store. Each call creates, opens and closes its
 * own app_database, and does so only while the storage permission flag is set. A read returns the
 * value stored for a tag, or an empty string; a write upserts the value for that tag. Errors are
 * reported with a toast whenever one can be shown.
 */
package peltetia.ashish.anduino_connect.database;

import android.app.Activity;
import android.widget.Toast;

import peltetia.ashish.anduino_connect.Anduino_connect;
import peltetia.ashish.anduino_connect.R;

public class storage_request_handle extends Activity {

    /**
     * Without permission this returns "" silently, whereas the write path shows a toast in that
     * case.
     */
    public String storage_read_request(int db, String tag) {
        String msgs = "";
        try {
            if (Anduino_connect.storage_permission) {
                app_database d = new app_database(Anduino_connect.getContextOfApplication(), db);
                d.open();
                msgs = d.get_support_db(tag);
                d.close();
            }
        } catch (Exception e) {
            try {
                // The toast uses this Activity as its context, and any failure to show it is
                // swallowed as well.
                Toast.makeText(this, getString(R.string.toast_message_8), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
        return msgs;
    }

    public void storage_write_request(int db, String tag, String msg) {
        try {
            if (Anduino_connect.storage_permission) {
                app_database d = new app_database(Anduino_connect.getContextOfApplication(), db);
                d.open();
                d.create_support_db(tag, msg);
                d.close();
            } else {
                // Without permission the write is dropped, and the user is asked to allow storage.
                Toast.makeText(this, getString(R.string.toast_allow_storage), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            try {
                Toast.makeText(this, getString(R.string.toast_message_8), Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        }
    }
}
