package dhq.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * One SQLite database per table: created with its table statement and index statements.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String createSql;
    private final String[] indexSqls;

    public DatabaseHelper(Context context, String name, String createSql, String[] indexSqls, int version) {
        super(context, name, null, version);
        this.createSql = createSql;
        this.indexSqls = indexSqls == null ? new String[0] : indexSqls;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
        for (String index : indexSqls)
            db.execSQL(index);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /** Doubles single quotes so that the text can stand inside a quoted SQL literal. */
    public static String ToSecureString(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    public static long TimeToLong(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public static Date LongTotime(long time) {
        return new Date(time);
    }
}
