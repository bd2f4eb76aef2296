package app.tracelog;

import java.io.File;

/**
 * One file to download: the camera URL it comes from and the local name and folder it goes to.
 */
public class DbHelper {

    public final String name;
    public final String url;
    public final String dir;

    public DbHelper(String name, String url, String dir) {
        this.name = name;
        this.url = url;
        this.dir = dir;
    }

    public String getPath() {
        return dir + File.separator + name;
    }
}
