package dbtype;

/**
 * Where the V316 family (V316, V316_V3H3, v553) keeps its media database.
 */
public class DbTypeV316 {

    public static final String DEFAULT = "http://192.168.10.1:8082/file/media/mnt/extsd/DCIM/.db/media.db";
}
