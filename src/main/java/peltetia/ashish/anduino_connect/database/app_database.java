/*
 * Wraps one of four SQLite files, chosen by a number, each holding a table named first, and offers
 * reads and writes keyed by row position, tag or id. The constructor picks the file name and the
 * create and drop statements. open() builds the helper and a writable handle that every query and
 * write below uses, so it must run before them, and close() after them. Most writes try an update
 * first and insert only when no row changed, which makes them upserts. Help and support operations
 * do nothing unless the storage permission flag on Anduino_connect is set.
 */
package peltetia.ashish.anduino_connect.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import peltetia.ashish.anduino_connect.Anduino_connect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class app_database {

    /**
     * Column names shared by the NAME/VALUE schemas; the HELP and NUMBER columns exist only in the
     * dbno 2 table.
     */
    private final String KEY_ROWID = "ROW_ID";
    private final String KEY_NAME = "NAME";
    private final String KEY_VALUE = "VALUE";
    private final String KEY_HELP_NAME = "HELP";
    private final String KEY_HELP_NUMBER = "NUMBER";

    /**
     * Not final because the constructor replaces it; DbHelper appends .db to form the file name.
     */
    private String DATABASE_NAME = "driver";
    /**
     * Every schema names its table first, so this one constant serves all four files.
     */
    private final String DATABASE_TABLE = "first";
    private final int DATABASE_VERSION = 1;
    /**
     * Set by the constructor for the chosen dbno; DbHelper runs these strings when the file is
     * created or upgraded.
     */
    private String SQL_CREATE_ENTRIES = "";
    private String SQL_UPDATE = "";
    private DbHelper ourhelper;
    private final Context ourContext;
    private SQLiteDatabase ourdatabase;

    /**
     * dbno selects the schema: 1 and 3 share a NAME/VALUE table, 2 adds the HELP and NUMBER
     * columns, and 4 holds IoT records keyed by a text id. Any other number keeps the name driver
     * and leaves both SQL strings empty.
     */
    public app_database(Context c, int dbno) {
        ourContext = c;
        if (dbno == 1) {
            DATABASE_NAME = "driver";
            SQL_CREATE_ENTRIES = "CREATE TABLE first ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_NAME + " TEXT NOT NULL,"
                    + KEY_VALUE + " TEXT NOT NULL"
                    + ");";

            SQL_UPDATE =
                    "DROP TABLE IF EXISTS first";
        } else if (dbno == 2) {
            DATABASE_NAME = "app_layout_bar_view";
            SQL_CREATE_ENTRIES = "CREATE TABLE first ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_HELP_NAME + " TEXT NOT NULL,"
                    + KEY_HELP_NUMBER + " INTEGER,"
                    + KEY_NAME + " TEXT NOT NULL,"
                    + KEY_VALUE + " TEXT NOT NULL"
                    + ");";

            SQL_UPDATE =
                    "DROP TABLE IF EXISTS first";
        } else if (dbno == 3) {
            DATABASE_NAME = "support";
            SQL_CREATE_ENTRIES = "CREATE TABLE first ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + KEY_NAME + " TEXT NOT NULL,"
                    + KEY_VALUE + " TEXT NOT NULL"
                    + ");";

            SQL_UPDATE =
                    "DROP TABLE IF EXISTS first";
        } else if (dbno == 4) {
            DATABASE_NAME = "iot";
            SQL_CREATE_ENTRIES = "CREATE TABLE first ("
                    + "id TEXT PRIMARY KEY, iot_type TEXT NOT NULL, name TEXT, "
                    + "description TEXT, type_device TEXT, status TEXT, value TEXT, "
                    + "on_state_value TEXT, off_state_value TEXT, sub_id TEXT, access_id TEXT"
                    + ");";

            SQL_UPDATE =
                    "DROP TABLE IF EXISTS first";
        }
    }

    /**
     * Returns this so calls can chain. A failure while opening is caught and ignored, which leaves
     * ourdatabase unset; the read methods then fall back to their empty results through their own
     * catch blocks.
     */
    public app_database open() {
        ourhelper = new DbHelper(ourContext);
        try {
            ourdatabase = ourhelper.getWritableDatabase();
        } catch (Exception ignored) {
        }
        return this;
    }

    /**
     * ourhelper is assigned only in open(), so open() must have run before this.
     */
    public void close() {
        ourhelper.close();
    }

    private class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            // With version 1 fixed here, onUpgrade runs only when a stored file carries an older
            // version.
            super(context, DATABASE_NAME + ".db", null, DATABASE_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the file does not exist yet, and creates the first table with the
            // schema picked in the constructor.
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table and recreates it, so every stored row is lost on a version change.
            db.execSQL(SQL_UPDATE);
            onCreate(db);
        }
    }

    /**
     * Returns VALUE from the sno-th row, counting from 1, by stepping the cursor sno-1 times. No
     * sort order is requested, so rows come in the order SQLite returns them. For example, sno 3
     * moves to the first row and then steps twice. An empty table or an sno past the end leaves
     * isAfterLast true and returns "". An sno of 0 or less reads the first row.
     */
    public String getdatavalue(int sno) {
        String res = "";
        try {
            String[] columns = new String[]{KEY_ROWID, KEY_NAME, KEY_VALUE};
            Cursor c = ourdatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);
            int iValue = c.getColumnIndex(KEY_VALUE);
            c.moveToFirst();
            for (int i = 1; i < sno; i++) {
                c.moveToNext();
            }
            if (!c.isAfterLast()) {
                res = c.getString(iValue);
            }
            c.close();
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Walks the rows the same way as getdatavalue but returns NAME, so the same sno passed to both
     * gives the name and value of one row.
     */
    public String getdataname(int sno) {
        String res = "";
        try {
            String[] columns = new String[]{KEY_ROWID, KEY_NAME, KEY_VALUE};
            Cursor c = ourdatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);
            int iName = c.getColumnIndex(KEY_NAME);
            c.moveToFirst();
            for (int i = 1; i < sno; i++) {
                c.moveToNext();
            }
            if (!c.isAfterLast()) {
                res = c.getString(iName);
            }
            c.close();
        } catch (Exception ignored) {
        }
        return res;
    }


    /**
     * Upserts by row id: it updates the row whose ROW_ID equals button_no, and inserts otherwise.
     * An inserted row takes the next autoincrement id, not button_no, so ids line up with button
     * numbers only when the buttons are first written in order 1, 2, 3 and so on.
     */
    public void create_button_name_value_db(String bname, String message_value, int button_no) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_NAME, bname);
        cv.put(KEY_VALUE, message_value);
        int up = ourdatabase.update(DATABASE_TABLE, cv, KEY_ROWID + " = " + button_no, null);
        if (up == 0) {
            ourdatabase.insert(DATABASE_TABLE, null, cv);
        }
    }

    /**
     * Always inserts and never updates, so writing the same tag and number twice stores two rows;
     * delete_help_table clears them.
     */
    public void create_help_db(int no, String bname, String Message, String tag) {
        if (Anduino_connect.storage_permission) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_HELP_NAME, tag);
            cv.put(KEY_HELP_NUMBER, no);
            cv.put(KEY_NAME, bname);
            cv.put(KEY_VALUE, Message);
            ourdatabase.insert(DATABASE_TABLE, null, cv);
        }
    }

    /**
     * Returns the rows for tag, ordered by NUMBER, as a flat string of number~name~value~ triples
     * in which every item is followed by a tilde. For example, rows (1,A,x) and (2,B,y) give
     * 1~A~x~2~B~y~. No match, no permission or an error gives an empty string.
     */
    public String get_help_db(String tag) {
        StringBuilder message = new StringBuilder();
        if (Anduino_connect.storage_permission) {
            try {
                String[] columns = new String[]{KEY_ROWID, KEY_HELP_NAME, KEY_HELP_NUMBER, KEY_NAME, KEY_VALUE};
                Cursor c = ourdatabase.query(DATABASE_TABLE, columns, KEY_HELP_NAME + " =?", new String[]{tag}, null, null, KEY_HELP_NUMBER);
                int iNo = c.getColumnIndex(KEY_HELP_NUMBER);
                int iName = c.getColumnIndex(KEY_NAME);
                int iValue = c.getColumnIndex(KEY_VALUE);
                c.moveToFirst();
                for (int i = 0; i < c.getCount(); i++) {
                    message.append(c.getInt(iNo)).append("~");
                    message.append(c.getString(iName)).append("~");
                    message.append(c.getString(iValue)).append("~");
                    c.moveToNext();
                }
                c.close();
            } catch (Exception ignored) {
            }
        }
        return message.toString();
    }

    /**
     * Deletes every row but keeps the table, so create_help_db can refill it.
     */
    public void delete_help_table() {
        ourdatabase.delete(DATABASE_TABLE, null, null);
    }

    /**
     * This returns the first row whose NAME equals tag, or "" with no match.
     */
    String get_support_db(String tag) {
        String message = "";
        if (Anduino_connect.storage_permission) {
            try {
                String[] columns = new String[]{KEY_ROWID, KEY_NAME, KEY_VALUE};
                Cursor c = ourdatabase.query(DATABASE_TABLE, columns, KEY_NAME + " =?", new String[]{tag}, null, null, null);
                int iValue = c.getColumnIndex(KEY_VALUE);
                // Reads the VALUE column of the first match; when nothing matched, moveToFirst is
                // false and the empty result stands.
                if (c.moveToFirst())
                    message = c.getString(iValue);
                c.close();
            } catch (Exception ignored) {
            }
        }
        return message;
    }

    /**
     * Upserts by NAME: it updates every row whose NAME equals tag and inserts only when none
     * changed. It is package-private, and storage_request_handle in this package calls it. Only
     * NullPointerException is caught, so any other database error reaches the caller.
     */
    void create_support_db(String tag, String val) {
        if (Anduino_connect.storage_permission) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_NAME, tag);
            cv.put(KEY_VALUE, val);
            try {
                int up = ourdatabase.update(DATABASE_TABLE, cv, KEY_NAME + " =?", new String[]{tag});
                if (up == 0) {
                    ourdatabase.insert(DATABASE_TABLE, null, cv);
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Upserts one IoT record by its id. Every listed key must be present, because getString throws
     * JSONException on a missing key; the whole write is then skipped and only a stack trace is
     * printed.
     */
    public void create_iot_db(JSONObject jsonObject) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", jsonObject.getString("id"));
            cv.put("name", jsonObject.getString("name"));
            cv.put("iot_type", jsonObject.getString("iot_type"));
            cv.put("description", jsonObject.getString("description"));
            cv.put("type_device", jsonObject.getString("type_device"));
            cv.put("status", jsonObject.getString("status"));
            cv.put("value", jsonObject.getString("value"));
            cv.put("on_state_value", jsonObject.getString("on_state_value"));
            cv.put("off_state_value", jsonObject.getString("off_state_value"));
            cv.put("sub_id", jsonObject.getString("sub_id"));
            cv.put("access_id", jsonObject.getString("access_id"));
            int up = ourdatabase.update(DATABASE_TABLE, cv, "id = ?", new String[]{jsonObject.getString("id")});
            if (up == 0) {
                ourdatabase.insert(DATABASE_TABLE, null, cv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one JSON object per row whose iot_type is "R", copying all eleven columns. An error
     * ends the loop, and the objects built up to that point are still returned.
     */
    public JSONArray get_iot_db() {
        JSONArray array = new JSONArray();
        try {
            String[] columns = new String[]{
                    "iot_type",
                    "name",
                    "description",
                    "type_device",
                    "status",
                    "value",
                    "on_state_value",
                    "off_state_value",
                    "sub_id",
                    "id",
                    "access_id",
            };
            Cursor c = ourdatabase.query(
                    DATABASE_TABLE,
                    columns,
                    "iot_type" + " =?",
                    new String[]{"R"},
                    null,
                    null,
                    null);
            c.moveToFirst();
            // Loops by row count rather than by moveToNext's result, moving the cursor once for
            // each object built.
            for (int i = 0; i < c.getCount(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", c.getString(c.getColumnIndex("id")));
                jsonObject.put("name", c.getString(c.getColumnIndex("name")));
                jsonObject.put("iot_type", c.getString(c.getColumnIndex("iot_type")));
                jsonObject.put("description", c.getString(c.getColumnIndex("description")));
                jsonObject.put("type_device", c.getString(c.getColumnIndex("type_device")));
                jsonObject.put("status", c.getString(c.getColumnIndex("status")));
                jsonObject.put("value", c.getString(c.getColumnIndex("value")));
                jsonObject.put("on_state_value", c.getString(c.getColumnIndex("on_state_value")));
                jsonObject.put("off_state_value", c.getString(c.getColumnIndex("off_state_value")));
                jsonObject.put("sub_id", c.getString(c.getColumnIndex("sub_id")));
                jsonObject.put("access_id", c.getString(c.getColumnIndex("access_id")));
                array.put(jsonObject);
                c.moveToNext();
            }
            c.close();
        } catch (Exception ignored) {
        }
        return array;
    }

    /**
     * Uses the same mapping as get_iot_db but filters by sub_id instead of type, listing the
     * records tied to one sub_id.
     */
    public JSONArray get_iot_device_db(String sub_id) {
        JSONArray array = new JSONArray();
        try {
            String[] columns = new String[]{
                    "iot_type",
                    "name",
                    "description",
                    "type_device",
                    "status",
                    "value",
                    "on_state_value",
                    "off_state_value",
                    "sub_id",
                    "id",
                    "access_id",
            };
            Cursor c = ourdatabase.query(
                    DATABASE_TABLE,
                    columns,
                    "sub_id" + " =?",
                    new String[]{sub_id},
                    null,
                    null,
                    null);
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", c.getString(c.getColumnIndex("id")));
                jsonObject.put("name", c.getString(c.getColumnIndex("name")));
                jsonObject.put("iot_type", c.getString(c.getColumnIndex("iot_type")));
                jsonObject.put("description", c.getString(c.getColumnIndex("description")));
                jsonObject.put("type_device", c.getString(c.getColumnIndex("type_device")));
                jsonObject.put("status", c.getString(c.getColumnIndex("status")));
                jsonObject.put("value", c.getString(c.getColumnIndex("value")));
                jsonObject.put("on_state_value", c.getString(c.getColumnIndex("on_state_value")));
                jsonObject.put("off_state_value", c.getString(c.getColumnIndex("off_state_value")));
                jsonObject.put("sub_id", c.getString(c.getColumnIndex("sub_id")));
                jsonObject.put("access_id", c.getString(c.getColumnIndex("access_id")));
                array.put(jsonObject);
                c.moveToNext();
            }
            c.close();
        } catch (Exception ignored) {
        }
        return array;
    }

    /**
     * Changes only status on the record with this id; when no record matched, it attempts an
     * insert with just id and status set.
     */
    public void update_iot_status(String id, String status) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("status", status);
            int up = ourdatabase.update(DATABASE_TABLE, cv, "id = ?", new String[]{id});
            if (up == 0) {
                ourdatabase.insert(DATABASE_TABLE, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same update-then-insert pattern as update_iot_status, but changes only value.
     */
    public void update_iot_value(String id, String value) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("value", value);
            int up = ourdatabase.update(DATABASE_TABLE, cv, "id = ?", new String[]{id});
            if (up == 0) {
                ourdatabase.insert(DATABASE_TABLE, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes status and value in one update, so both change in a single statement rather than two.
     */
    public void update_iot_status_value(String id, String status, String value) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("status", status);
            cv.put("value", value);
            int up = ourdatabase.update(DATABASE_TABLE, cv, "id = ?", new String[]{id});
            if (up == 0) {
                ourdatabase.insert(DATABASE_TABLE, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all rows of whichever file this object opened; the table itself remains.
     */
    public void delete_table() {
        ourdatabase.delete(DATABASE_TABLE, null, null);
    }
}
