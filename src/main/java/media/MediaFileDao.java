package media;

import org.json.JSONArray;

/**
 * Reads the card's file list from a downloaded media database, newest first.
 */
public interface MediaFileDao {

    void setDbPath(String dbPath);

    int getCount();

    JSONArray getFilesRange(int tarIndex, int tarLength);

    JSONArray getFilesLimit(int tarLength);

    JSONArray getAllFiles();
}
