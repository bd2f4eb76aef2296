package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * Opens downloaded media databases read-only and runs queries on them.
 */
public class DatabaseUtil {

    /** Returns null when the file is missing or is no database. */
    public static SQLiteDatabase openDatabase(String path) {
        try {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return null;
        }
    }

    public static Cursor query(SQLiteDatabase db, String sql, String... args) {
        return db.rawQuery(sql, args);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    public static void closeDatabase(SQLiteDatabase db) {
        if (db != null) db.close();
    }
}
