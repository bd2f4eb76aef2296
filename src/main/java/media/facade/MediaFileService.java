/*
 * Chooses a MediaFileDao implementation from the model string given to the constructor and
 * forwards every call to it unchanged. setDbPath must be called before the query methods so the
 * DAO knows which database to read.
 */
package media.facade;

import media.MediaFileDao;
import media.MediaFileDaoV316;
import media.MediaFileDaoV3;
import media.MediaFileDaoV553;

import org.json.JSONArray;

public class MediaFileService
{
    private MediaFileDao dao;

    public int getCount()
    {
        return dao.getCount();
    }

    public JSONArray getFilesRange(int tarIndex, int tarLength){
        return dao.getFilesRange(tarIndex, tarLength);
    }

    public JSONArray getFilesLimit(int tarLength)
    {
        return dao.getFilesLimit(tarLength);
    }

    public void setDbPath(String dbPath)
    {
        dao.setDbPath(dbPath);
    }

    public MediaFileService(String model)
    {
        // Matching is exact and case-sensitive, so v553 must be lower case; any other string
        // leaves dao unset.
        if (model.equals("V3"))
            this.dao = new MediaFileDaoV3();
        else if (model.equals("V316") || model.equals("V316_V3H3"))
            this.dao = new MediaFileDaoV316();
        else if (model.equals("v553"))
            this.dao = new MediaFileDaoV553();
    }

    public JSONArray getAllFiles()
    {
        return this.dao.getAllFiles();
    }

}
