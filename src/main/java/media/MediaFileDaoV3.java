/*
 * Reads the file list of a V3 media database through DatabaseUtil, opening and closing the
 * database on every call, so a new setDbPath takes effect on the next call. getCount counts the
 * rows. getFilesRange returns one page as JSON built by MediaItemV3. getFilesLimit and getAllFiles
 * are both getFilesRange starting at offset 0.
 */
package media;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database.DatabaseUtil;

import media.model.MediaItemV3;

import org.json.JSONArray;

/**
 * Reads a V3 camera's database: one table "files" (id, path, type, time), path relative to the
 * card's root, type "video" or "photo", time in seconds.
 */
public class MediaFileDaoV3 implements MediaFileDao
{
    /**
     * Read by each method on every call; nothing is cached between calls.
     */
    private String dbPath = "";

    @Override
    public void setDbPath(String dbPath)
    {
        this.dbPath = dbPath;
    }

    @Override
    public int getCount()
    {
        int count = 0;
        SQLiteDatabase db = DatabaseUtil.openDatabase(dbPath);
        // A missing or unreadable database gives 0, not an exception.
        if (db != null)
        {
            Cursor cursor = DatabaseUtil.query(db, "SELECT COUNT(*) FROM files");
            // COUNT(*) returns one row; the guard only protects the read.
            if (cursor.moveToFirst())
                count = cursor.getInt(0);
            DatabaseUtil.closeCursor(cursor);
            DatabaseUtil.closeDatabase(db);
        }
        return count;
    }

    @Override
    public JSONArray getFilesRange(int tarIndex, int tarLength)
    {
        JSONArray files = new JSONArray();
        SQLiteDatabase db = DatabaseUtil.openDatabase(dbPath);
        if (db != null)
        {
            // Newest time first; for equal times the higher id comes first, so pages stay in the
            // same order across calls. The arguments follow the placeholders, LIMIT and then
            // OFFSET: tarIndex 12 with tarLength 12 gives rows 13 to 24.
            Cursor cursor = DatabaseUtil.query(db,
                    "SELECT path, time, type FROM files ORDER BY time DESC, id DESC LIMIT ? OFFSET ?",
                    String.valueOf(tarLength), String.valueOf(tarIndex));
            // Columns are read by position in SELECT order (path, time, type), matching the
            // constructor's parameter order.
            while (cursor.moveToNext())
                files.put(new MediaItemV3(cursor.getString(0), cursor.getLong(1), cursor.getString(2)).toJson());
            DatabaseUtil.closeCursor(cursor);
            DatabaseUtil.closeDatabase(db);
        }
        return files;
    }

    @Override
    public JSONArray getFilesLimit(int tarLength)
    {
        // Same as a page at offset 0, so tarLength 12 gives the 12 newest files.
        return getFilesRange(0, tarLength);
    }

    @Override
    public JSONArray getAllFiles()
    {
        // SQLite reads a negative LIMIT as no limit.
        return getFilesRange(0, -1);
    }
}
