package video;

/**
 * What the camera streams to the preview: nothing, or its live picture.
 */
public enum VideoSource {
    NONE,
    LIVE
}
