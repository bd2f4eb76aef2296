package media.model;

/**
 * Names a card file to a V316 camera's thumb command.
 */
public class NameMapperV316
{
    /**
     * The file's name in the camera's thumbnail folder, for example "a.mp4" gives
     * "/mnt/extsd/DCIM/.thumb/a.mp4"; the camera answers where that file's thumbnail is.
     */
    public static String buildThumbName(String name)
    {
        return "/mnt/extsd/DCIM/.thumb/" + name;
    }
}
