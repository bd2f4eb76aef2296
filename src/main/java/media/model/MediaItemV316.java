/*
 * Describes one media file stored on the camera. The constructor derives the file's name, a
 * thumbnail path and, for videos only, a companion .sec path, all under the shared .thumb folder.
 * toJson then prefixes each path with the value from DeviceContext.camUrl and keeps the raw device
 * path as dev_path.
 */
package media.model;

import core.DeviceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItemV316
{
    private String path;
    private long time;

    /** 文件类型 <pre>video/photo</pre> */
    private String type;

    /** 文件名 */
    private String name;

    /** 缩略图路径 */
    private String thumbPath;

    /** sec视频路径 */
    private String secPath;

    private String extractName()
    {
        String[] paths = path.split("/");
        if (paths != null && paths.length > 0)
        return paths[paths.length - 1];
        else
            return "";
    }

    /**
     * Dev构建器
     */
    public MediaItemV316(String path, long time, String type)
    {
        this.path = path;         // 文件路径
        this.time = time;         // 文件修改时间
        this.type = type;         // 文件类型
        this.name = extractName();// 文件名称

        thumbPath = "";
        secPath = "";
        // type must not be null here. Replacement is case-sensitive: c.mp4 gives c.thm and c.sec,
        // while a name like C.MP4 is kept as it is.
        if (this.type.equals("video"))
        {
            String thumbName = name.replace(".mp4", ".thm");
            String secName = name.replace(".mp4", ".sec");
            this.thumbPath = "/mnt/extsd/DCIM/.thumb/" + thumbName;
            this.secPath = "/mnt/extsd/DCIM/.thumb/" + secName;
        }
        else
        {
            String thumbName = name.replace(".jpg", ".thm");
            // Each photo thumbnail gets a letter for its source folder, checked in the order
            // 100MEDIA, 101MEDIA, 102MEDIA. For example, b.jpg under 101MEDIA becomes b.thm and
            // then bb.thm. Photos keep an empty secPath.
            if (this.path.contains("100MEDIA"))
                thumbName = thumbName.replace(".thm", "a.thm");
            else if (this.path.contains("101MEDIA"))
                thumbName = thumbName.replace(".thm", "b.thm");
            else if (this.path.contains("102MEDIA"))
                thumbName = thumbName.replace(".thm", "c.thm");
            this.thumbPath = "/mnt/extsd/DCIM/.thumb/" + thumbName;
        }
    }

    @Override
    public String toString()
    {
        return "XFFile_V316{" +
                "file='" + path + '\'' +
                ", time=" + time +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", url_thumb_pic='" + thumbPath + '\'' +
                ", url_sec_video='" + secPath + '\'' +
                '}';
    }

    public JSONObject toJson()
    {
        JSONObject file = new JSONObject();
        try {
            file.put("name", name);
            file.put("type", type);
            file.put("url", DeviceContext.camUrl("http://192.168.10.1:8082/file/media/") + path);
            // Only videos have a secPath, so only they get url_sec_video. thumbPath always carries
            // the folder prefix, so url_thumb_pic is always written.
            if (!"".equals(this.secPath))
                file.put("url_sec_video", DeviceContext.camUrl("http://192.168.10.1:8082/file/media/")+ secPath);
            if (!"".equals(thumbPath))
                file.put("url_thumb_pic", DeviceContext.camUrl("http://192.168.10.1:8082/file/media/") + thumbPath);
            file.put("dev_path", path);
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }
        return file;
    }
}
