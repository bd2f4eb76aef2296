/*
 * Reads media file records from the SQLite database at dbPath, spread over up to three tables,
 * MediaFile102, MediaFile101 and MediaFile100, any of which may be absent. Each query helper opens
 * the database itself and closes it before returning, so setDbPath must be called first and no
 * connection is kept between calls. getAllFiles turns each row into JSON through MediaItemV316.
 * getFilesRange and getFilesLimit page over that full list in memory, and getCount adds up
 * COUNT(*) for each table.
 */
package media;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import core.AppLog;

import database.DatabaseUtil;

import media.model.MediaItemV316;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaFileDaoV553 implements MediaFileDao
{
    private final String tag = "XFFileDao_V553";

    /**
     * Empty until setDbPath runs; tableExists, queryFiles and queryCount each open this path anew
     * on every call.
     */
    public String dbPath = "";

    @Override
    public void setDbPath(String dbPath)
    {
        this.dbPath = dbPath;
    }

    /** 检查目录中的表是否存在 */
    private boolean tableExists(String tbname)
    {
        // Looks the name up in sqlite_master and reads only the first returned row. If the
        // database fails to open or no row comes back, the name stays empty and the result is
        // false for the fixed table names used here.
        String checklst = "select name from sqlite_master where type='table' and name = '" + tbname + "';";
        SQLiteDatabase db = DatabaseUtil.openDatabase(dbPath);
        String t_tb_name = "";
        if (db != null && checklst != null && !"".equals(checklst))
        {
            Cursor cursor = DatabaseUtil.query(db, checklst);
            while (cursor.moveToNext())
            {
                t_tb_name = cursor.getString(0);
                break;
            }
            DatabaseUtil.closeCursor(cursor);
            DatabaseUtil.closeDatabase(db);
        }
        AppLog.log( tag, "checkDBTableExist - t_tb_name:" + t_tb_name );
        return t_tb_name.equals(tbname);
    }

    // 获取文件总数
    @Override
    public int getCount()
    {
        int count = 0;
        // An absent table adds nothing; each existing table opens the database twice, once for the
        // check and once for the count.
        if (tableExists("MediaFile102"))
            count += queryCount("SELECT COUNT(*) FROM MediaFile102");
        if (tableExists("MediaFile101"))
            count += queryCount("SELECT COUNT(*) FROM MediaFile101");
        if (tableExists("MediaFile100"))
            count += queryCount("SELECT COUNT(*) FROM MediaFile100");
        return count;
    }

    // 根据文件列表索引和长度获取JSONArray数组列表
    @Override
    public JSONArray getFilesRange(int tarIndex, int tarLength)
    {
        // Loads the whole list through getAllFiles and copies out a slice. With 10 files, tarIndex
        // 5 and tarLength 3 it returns entries 5, 6 and 7, and a tarIndex of 10 or more returns an
        // empty array.
        JSONArray files = new JSONArray();
        JSONArray alllst = getAllFiles();
        int aflen = alllst.length();
        if (tarIndex < aflen) {
            for (int i = tarIndex; i < aflen; i++) {
                try {
                    files.put(alllst.getJSONObject(i));
                } catch (JSONException je) {
                    AppLog.log(tag, "getFilesOrderByTimeIndexAndLength contain error!!! index:" + i);
                    je.printStackTrace();
                }
                // Checked after each put, so the loop ends as soon as tarLength entries are
                // collected or the list runs out.
                if (files.length() >= tarLength)
                    break;
            }
        }
        return files;
    }

    // 根据文件列表长度获取JSONArray数组列表
    @Override
    public JSONArray getFilesLimit(int tarLength)
    {
        return getFilesRange(0, tarLength);
    }


    // 获取所有文件信息
    @Override
    public JSONArray getAllFiles()
    {
        // Tables are appended in the order 102, 101, 100, each sorted by id descending on its own,
        // so the combined list is ordered within each table rather than across them.
        JSONArray all_files = new JSONArray();
        JSONArray tableFiles = null;
        if (tableExists("MediaFile102"))
        {
            tableFiles = queryFiles("SELECT * FROM MediaFile102 ORDER BY id DESC");
            int tableCount = tableFiles.length();
            for (int i = 0; i < tableCount; i++) {
                try {
                    all_files.put(tableFiles.get(i));
                } catch (JSONException je) {
                    AppLog.log("getAllFilesOrderByTimeDESC contain error!!! index:" + i);
                }
            }
        }
        if (tableExists("MediaFile101"))
        {
            tableFiles = queryFiles("SELECT * FROM MediaFile101 ORDER BY id DESC");
            int tableCount = tableFiles.length();
            for (int i = 0; i < tableCount; i++) {
                try {
                    all_files.put(tableFiles.get(i));
                } catch (JSONException je) {
                    AppLog.log("getAllFilesOrderByTimeDESC contain error!!! index:" + i);
                }
            }
        }
        if (tableExists("MediaFile100"))
        {
            tableFiles = queryFiles("SELECT * FROM MediaFile100 ORDER BY id DESC");
            int tableCount = tableFiles.length();
            for (int i = 0; i < tableCount; i++) {
                try {
                    all_files.put(tableFiles.getJSONObject(i));
                } catch (JSONException je) {
                    AppLog.log("getAllFilesOrderByTimeDESC contain error!!! index:" + i);
                    je.printStackTrace();
                }
            }
        }
        return all_files;
    }

    private JSONArray queryFiles(String sql)
    {
        JSONArray files = null;
        SQLiteDatabase db = DatabaseUtil.openDatabase(dbPath);
        if (db != null && sql != null && !"".equals(sql))
        {
            // Stays null when the database cannot be opened; otherwise it holds one JSON object
            // per row.
            files = new JSONArray();
            Cursor cursor = DatabaseUtil.query(db, sql);
            while (cursor.moveToNext())
            {
                // Column 2 holds the file path. A path whose lowercase form contains jpg anywhere,
                // such as one ending in .JPG, is typed photo and every other path is typed video;
                // the time is always passed as 0.
                String file = cursor.getString(2);
                // 文件类型
                String type = "video";
                if (file.toLowerCase().contains("jpg"))
                    type = "photo";
                MediaItemV316 xfile = new MediaItemV316(file, 0, type);
                files.put(xfile.toJson());
            }
            DatabaseUtil.closeCursor(cursor);
            DatabaseUtil.closeDatabase(db);
        }
        return files;
    }

    private int queryCount(String sql)
    {
        int count = 0;
        SQLiteDatabase db = DatabaseUtil.openDatabase(dbPath);
        if (db != null && sql != null && !"".equals(sql))
        {
            Cursor cursor = DatabaseUtil.query(db, sql);
            // A COUNT(*) query without grouping yields exactly one row, so the first column of
            // that row is the count.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            DatabaseUtil.closeCursor(cursor);
            DatabaseUtil.closeDatabase(db);
        }
        return count;
    }
}
