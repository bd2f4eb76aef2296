package media;

/**
 * V316 and V316_V3H3 keep the same MediaFile100/101/102 tables as v553.
 */
public class MediaFileDaoV316 extends MediaFileDaoV553 {
}
