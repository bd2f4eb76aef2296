package dbtype;

/**
 * Where a V3 camera keeps its media database: at the card's root, or in its db folder when the
 * camera's db_mode is "dbdir".
 */
public class DbTypeV3 {

    public static final String DEFAULT = "http://192.168.100.1:80/media.db";

    public static final String DBDIR = "http://192.168.100.1:80/db/media.db";
}
