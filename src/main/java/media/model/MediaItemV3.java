/*
 * Describes one media file by path, time and type, derives its name from the path, and converts it
 * to JSON with a url and a thumbnail url built on the prefix from DeviceContext.camUrl.
 * buildLocalPath separately maps a bare file name to a local folder by its extension.
 */
package media.model;

import core.DeviceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItemV3
{
    private String path;
    private long time;

    /** 文件类型 <pre>video/photo</pre> */
    private String type;

    /** 文件名 */
    private String name;


    private String extractName()
    {
        // Takes the last slash-separated segment, so a/video/c.MP4 gives c.MP4. split drops
        // trailing empty segments, so a path ending in a slash yields the segment before that
        // slash.
        String[] paths = path.split("/");
        if (paths != null && paths.length > 0)
            return paths[paths.length - 1];
        else
            return "";
    }

    public static String buildLocalPath(String fname)
    {
        // Extension checks ignore case and JPG is tested first; a name matching neither gets an
        // empty string.
        if (fname.toUpperCase().contains("JPG"))
            return "/mnt/extsd/photo/" + fname;
        else if (fname.toUpperCase().contains("MP4"))
            return "/mnt/extsd/video/" + fname;
        else
            return "";
    }

    public MediaItemV3(String path, long time, String type)
    {
        this.path = path;         // 文件路径
        this.time = time;         // 文件修改时间
        this.type = type;         // 文件类型
        this.name = extractName();// 文件名称
    }

    @Override
    public String toString()
    {
        return "XFFile_V3{" +
                "file='" + path + '\'' +
                ", time=" + time +
                ", type=" + type +
                ", name='" + name + '\'' +
                '}';
    }

    public JSONObject toJson()
    {
        JSONObject file = new JSONObject();
        try {
            file.put("name", name);
            file.put("type", type);
            file.put("url", DeviceContext.camUrl("http://192.168.100.1:80/") + path);
            // The thumbnail url is the file url with video/ turned into video/.thumb/ and .mp4 or
            // .MP4 turned into .bmp, so video/c.MP4 maps to video/.thumb/c.bmp. A path without
            // those parts keeps the file url unchanged.
            String url_thumb_pic = (DeviceContext.camUrl("http://192.168.100.1:80/") + path).replace("video/", "video/.thumb/");
            url_thumb_pic = url_thumb_pic.replace(".mp4", ".bmp");
            url_thumb_pic = url_thumb_pic.replace(".MP4", ".bmp");
            file.put("url_thumb_pic", url_thumb_pic);
        }
        catch (JSONException je) {
            je.printStackTrace();
        }
        return file;
    }
}
