/*
 * Keeps string settings as key/value rows in one SQLite table, scoped by a user ID column.
 * Instance methods default to the customer ID read from ApplicationBase at construction. The
 * static helpers build a fresh instance for each call, and the WithNoUserID variants use user ID 0
 * for values that apply whoever is logged on. The database handle is static and is opened once
 * under a lock.
 */
package dhq.common.data;

import dhq.common.util.ApplicationBase;
import dhq.common.util.DatabaseHelper;
import dhq.common.util.StringUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SystemSettings implements IDBOperation {

    private static final String DATABASE_NAME = "DHQ_System";
    private static final String DATABASE_INDEX = "CREATE INDEX If not exists KEY_INDEX ON DHQ_System(Key);";

    private static final String DATABASE_CREATE = "create table if not exists DHQ_System (Key nvarchar(20) null, Value nvarchar(50) null, CurrentUserID numeric)";

    private static SQLiteDatabase db = null;
    private long CurrentUserID = 0;

    private DatabaseHelper DBHelper;

    public SystemSettings(Context mContext) {
        String[] Indexes = {DATABASE_INDEX};
        // Checked both before and inside the lock, so constructors running at the same time open
        // the handle only once; a handle found closed is reopened.
        if (db == null || !db.isOpen()) {
            synchronized (db_lock) {
                if (db == null || !db.isOpen()) {
                    DBHelper = new DatabaseHelper(mContext, DATABASE_NAME, DATABASE_CREATE, Indexes, 1);
                    db = DBHelper.getReadableDatabase();
                }
            }
        }
        CurrentUserID = ApplicationBase.getInstance().GetCustID();
    }

    public boolean UpdateKey(String _key, String _value) {
        return UpdateKey(_key, _value, CurrentUserID);
    }

    public boolean UpdateKey(String _key, String _value, long logonUserID) {
        // A key with no row for this user, for which GetValue returns its "" literal, is inserted;
        // otherwise the existing row's Value is updated. Returns whether a row was written.
        if (GetValue(_key, logonUserID) != "") {
            ContentValues cv = new ContentValues();
            cv.put("Value", _value);
            return db.update(DATABASE_NAME, cv, "Key=? and CurrentUserID=?", new String[]{_key, "" + logonUserID}) > 0;
        } else {
            ContentValues initialvalues = new ContentValues();
            initialvalues.put("Key", _key);
            initialvalues.put("Value", _value);
            initialvalues.put("currentUserID", logonUserID);

            return db.insert(DATABASE_NAME, null, initialvalues) > 0;
        }
    }

    public String GetValue(String _key) {
        return GetValue(_key, CurrentUserID);
    }

    public String GetValue(String _key, long logonUserID) {
        String strRet = "";
        // The key is quoted through StringUtil.StrToSQLValue; when several rows share the key,
        // only the first row's value is read.
        String sql = "Select value from " + DATABASE_NAME + " where Key = " + StringUtil.StrToSQLValue(_key) + " and "
                + "CurrentUserID=" + logonUserID;
        Cursor result = db.rawQuery(sql, null);
        // isAfterLast is true for an empty cursor, so a missing key leaves the result as "".
        if (result != null && !result.isAfterLast()) {
            result.moveToFirst();
            strRet = result.getString(result.getColumnIndex("Value"));
        }
        result.close();
        return strRet;
    }

    public boolean DeleteValue(String _key) {
        return DeleteValue(_key, CurrentUserID);
    }

    public boolean DeleteValue(String _key, long logonUserId) {
        // Deletes only the given user's row for the key; returns false when none existed.
        int nRows = db.delete(DATABASE_NAME, "key=? and " + "CurrentUserID=?", new String[]{_key, "" + logonUserId});
        return nRows > 0;
    }

    @Override
    public void Close() {
    }

    public String Key;
    public String Value;

    /**
     * Builds an instance, reads the key for the current customer and closes it, all in one call.
     */
    public static String GetValue(Context context, String key) {
        SystemSettings sss = new SystemSettings(context);
        String lr = sss.GetValue(key);
        sss.Close();
        return lr;
    }

    /** The value of key for the logged-on customer ("" when absent). */
    public static String GetValueByKey(String key) {
        return GetValue(ApplicationBase.getInstance(), key);
    }

    /** The value of key kept for the device, whoever is logged on ("" when absent). */
    public static String GetValueByKeyWithNoUserID(String key) {
        return new SystemSettings(ApplicationBase.getInstance()).GetValue(key, 0);
    }

    public static boolean SetValueByKey(String key, String value) {
        return new SystemSettings(ApplicationBase.getInstance()).UpdateKey(key, value);
    }

    public static boolean SetValueByKeyWithNoUserID(String key, String value) {
        return new SystemSettings(ApplicationBase.getInstance()).UpdateKey(key, value, 0);
    }

    /**
     * Guards the first opening of the shared static db handle.
     */
    private static Object db_lock = new Object();

}
