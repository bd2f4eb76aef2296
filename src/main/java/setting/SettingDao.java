/*
 * Builds the camera's settings menu from three text files whose paths come from host.paths: a
 * language file of display labels, a cfg file giving how many values each setting has, and an
 * option file used to find each setting's label line. load reads the files on a background thread
 * and records each known setting's type, line and count through buildConfig. It then publishes an
 * array of tag, name, type and values objects into settings and calls host.onSettingsReady. The
 * option and language files are treated as aligned line by line, so the line found in one indexes
 * the other. findSetting, getSettingValue and getSettings only read the published array and return
 * null before a load has finished.
 */
package setting;

import core.DeviceContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频参数表
 */
public class SettingDao implements SettingRepository
{
    /**
     * Tag passed to DebugLog by the load thread.
     */
    private final String tag = "WeltaNexDao_V3";

    private String langPath;
    private String cfgPath;
    private String optionPath;
    /**
     * langLines, cfgLines, optionLines and configs exist only while the load thread runs; it fills
     * them and sets them back to null after publishing settings.
     */
    private List<String> langLines;
    private JSONArray configs;
    private List<String> cfgLines;
    private List<String> optionLines;
    /**
     * volatile so the array written by the load thread is seen by callers on other threads; this
     * class only ever replaces it whole.
     */
    private volatile JSONArray settings;

    private DeviceContext host;

    /**
     * Set from host.config.productType; only the value T24007.V1.0 adds the video_open_ctl entry.
     */
    public String model = "";

    /**
     * 获取field对应参数在语言定义文件中的偏移定位
     *
     */
    private int getLineIndex(String key)
    {
        // occurrence selects which matching line of the label to use: 2 means the second and 1
        // the first. The result is -1 when there are fewer occurrences than that.
        int ret = -1, occurrence = 2;
        String objName = "";
        int lineCount = optionLines.size();
        if (key.equals("video_resolution"))
            objName = "录像分辨率";
        else if (key.equals("record_sound"))
        {
            objName = "录像声音";
            occurrence = 1;
        }
        else if (key.equals("video_delayp"))
            objName = "缩时录影";
        else if (key.equals("video_time_length"))
            objName = "循环录影";
        else if (key.equals("video_slowp"))
            objName = "慢摄影";
        else if (key.equals("photo_resolution"))
            objName = "像素设置";
        else if (key.equals("Time_take_photos"))
        {
            objName = "定时拍照";
            occurrence = 1;
        }
        else if (key.equals("Automatically_take_pictures"))
        {
            objName = "自动拍照";
            occurrence = 1;
        }
        else if (key.equals("Motion_pictures"))
        {
            objName = "运动轨迹拍照";
            occurrence = 1;
        }
        else if(key.equals("exposure"))
            objName = "曝光设置";
        else if(key.equals("white_balance"))
            objName = "白平衡";
        else if(key.equals("wifionoff"))
        {
            objName = "WiFi开关";
            occurrence = 1;
        }
        else if(key.equals("WiFi"))
        {
            // WiFi has no label line and gets -1 at once, which later makes its name fall back to
            // the tag.
            return ret;
        }
        else if(key.equals("Image_rotation"))
        {
            objName = "影像旋转";
            occurrence = 1;
        }
        else if(key.equals("light_freq"))
            objName = "光源频率";
        else if(key.equals("LED_lights"))
        {
            objName = "LED指示灯";
            occurrence = 1;
        }
        else if(key.equals("screen_switch"))
            objName = "自动屏保";
        else if(key.equals("delay_shutdown"))
            objName = "自动关机";
        else if(key.equals("time_water_mark"))
        {
            objName = "时间水印";
            occurrence = 1;
        }
        else if (key.equals("date_time"))
        {
            objName = "日期-时间";
            occurrence = 1;
        }
        else if (key.equals("tfcard_info"))
        {
            objName = "卡信息";
            occurrence = 1;
        }
        else if (key.equals("format"))
        {
            objName = "格式化";
            occurrence = 1;
        }
        else if (key.equals("reset"))
        {
            objName = "恢复出厂设置";
            occurrence = 1;
        }
        else if (key.equals("video_open_ctl"))
        {
            objName = "前后摄像头";
        }
        else
        {
            occurrence = 1;
        }
        for (int i = 0; i < lineCount; i++)
        {
            if (objName.equals(optionLines.get(i).trim()))
            {
                occurrence--;
                if (0 == occurrence)
                {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }


    /**
     * 获取field对应参数取值个数
     *
     */
    private int getCountValue(String itemTag)
    {
        // Keys with a fixed count return 2 or 0 without reading the cfg file; every other key
        // takes its count from that file.
        int itemCount = 0, lineIndex = 0, lineCount = this.cfgLines.size();
        String countLine = "";
        if (itemTag.equals("record_sound"))
        {
            return 2;
        }
        else if(itemTag.equals("wifionoff"))
        {
            return 2;
        }
        else if(itemTag.equals("WiFi"))
        {
            return 0;
        }
        else if(itemTag.equals("Image_rotation"))
        {
            return 2;
        }
        else if(itemTag.equals("LED_lights"))
        {
            return 2;
        }
        else if(itemTag.equals("time_water_mark"))
        {
            return 2;
        }
        else if (itemTag.equals("date_time"))
        {
            return 0;
        }
        else if (itemTag.equals("tfcard_info"))
        {
            return 0;
        }
        else if (itemTag.equals("format"))
        {
            return 0;
        }
        else if (itemTag.equals("reset"))
        {
            return 0;
        }
        for (lineIndex = 0; lineIndex < lineCount; lineIndex++)
        {
            // The first cfg line that contains the tag anywhere as a substring is taken, and the
            // count is expected two lines below it.
            if (this.cfgLines.get(lineIndex).contains(itemTag))
            {
                countLine = this.cfgLines.get(lineIndex + 2);
                break;
            }
        }
        // A countLine of count=5 gives 5; if the tag is never found or the line has no count=, the
        // result is 0.
        if (!("".equals(countLine)) && countLine.contains("count="))
            itemCount = Integer.parseInt(countLine.trim().replace("count=", ""));
        return itemCount;
    }

    /**
     * 读取文件内容到列表中
     *
     */
    private List<String> readLines(String path)
    {
        File file = new File(path);
        List<String> lines = new ArrayList<String>();
        // Placeholder at index 0, so list index i is file line i counting from 1, which
        // getLineIndex and the lookups in load depend on. A file that cannot be opened or read
        // leaves the list with this placeholder plus any lines read before the error, and no
        // exception reaches the caller.
        lines.add("");
        Reader reader = null;
        BufferedReader br = null;
        try
        {
            reader = new FileReader(file);
            br = new BufferedReader(reader);
            String line = "";
            while ((line = br.readLine()) != null)
            {
                lines.add(line);
            }
        }
        catch (FileNotFoundException ffe)
        {
            ffe.printStackTrace();
        }
        catch (IOException ie)
        {
            ie.printStackTrace();
        }
        finally {
            try
            {
                if (br != null)
                    br.close();
                if (reader != null)
                    reader.close();
            }
            catch (IOException ie2) {
                ie2.printStackTrace();
            }
        }
        return lines;
    }

    private JSONObject buildConfig( String tag, int type )
    {
        // Every call appends to configs, even if a put fails, so the order of buildConfig calls in
        // load becomes the order of the settings list.
        JSONObject config = new JSONObject();
        try
        {
            config.put( "tag", tag );
            config.put( "type", type );
            config.put( "line", getLineIndex( tag ) );
            config.put( "count", getCountValue( tag ) );
        }
        catch ( JSONException je )
        {
            je.printStackTrace();
        }
        this.configs.put( config );

        return config;
    }

    @Override
    public JSONObject findSetting( String tag )
    {
        // Reads the volatile field once, so the whole scan runs over one array even if a load
        // publishes a new one meanwhile. The first entry with a matching tag wins, and a JSON
        // error on any entry ends the search with null.
        JSONArray settings = this.settings;
        if ( settings != null )
        {
            int settingCount = settings.length();
            JSONObject setting;
            String fField;
            for ( int index = 0; index < settingCount; index++ )
            {
                try
                {
                    setting = settings.getJSONObject( index );
                    fField = setting.getString( "tag" );
                    if ( fField.equals( tag ) )
                        return setting;
                }
                catch ( JSONException je )
                {
                    je.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public String getSettingValue( String tag, int index )
    {
        JSONObject setting = findSetting( tag );
        if ( setting == null )
            return null;
        JSONArray values = null;
        try
        {
            // index is 0-based into the values list.
            values = setting.getJSONArray( "values" );
        }
        catch ( JSONException je )
        {
            je.printStackTrace();
        }
        if ( values == null )
            return null;
        // An index above the count returns null here; an index equal to the count fails in
        // getString and likewise ends as null.
        int valueCount = values.length();
        if ( index > valueCount )
            return null;
        String value = null;
        try
        {
            value = values.getString( index );
        }
        catch ( JSONException je )
        {
            je.printStackTrace();
        }
        return value;
    }

    /**
     * 视频设置参数配置
     */
    @Override
    public void load()
    {
        // Returns at once while the files are parsed on a new thread, which tells the host's
        // onSettingsReady when the list is built. model is the camera's product type.
        this.langPath = host.paths.getLangFilePath();
        // The paths are read on the calling thread before the worker starts.
        this.cfgPath = host.paths.getCfgFilePath();
        this.optionPath = host.paths.getOptionFilePath();

        new Thread (new Runnable(){
            @Override
            public void run()
            {
                // 1. 读取多语言文件
                langLines = readLines(langPath);
                // 2. 分析设定文件，判断支持的具体参数及取值数量
                configs = new JSONArray();
                cfgLines = readLines(cfgPath);
                optionLines = readLines(optionPath);
                // Only type 0 entries get a values list filled from the language file. The type 1
                // keys here all have a fixed count of 2 and the type 2 keys a count of 0 in
                // getCountValue, and neither type gets values.
                buildConfig( "video_resolution",            0 );
                buildConfig( "record_sound",                1 );
                buildConfig( "video_delayp",                0 );
                buildConfig( "video_time_length",           0 );
                buildConfig( "video_slowp",                 0 );

                buildConfig( "photo_resolution",            0 );
                buildConfig( "Time_take_photos",            0 );
                buildConfig( "Automatically_take_pictures", 0 );
                buildConfig( "Motion_pictures",             0 );

                buildConfig( "exposure",                    0 );
                buildConfig( "white_balance",               0 );

                buildConfig( "wifionoff",                   1 );
                buildConfig( "WiFi",                        2 );

                buildConfig( "Image_rotation",              1 );
                buildConfig( "light_freq",                  0 );
                buildConfig( "LED_lights",                  1 );
                buildConfig( "screen_switch",               0 );
                buildConfig( "time_water_mark",             1 );

                if ( model.equals("T24007.V1.0") )
                    buildConfig( "video_open_ctl",      0 );
                buildConfig( "date_time",                   2 );
                buildConfig( "tfcard_info",                 2 );
                buildConfig( "format",                      2 );
                buildConfig( "reset",                       2 );

                DebugLog.log( tag, "gArrayLangFileCfgs:\n" + configs.toString() );

                // Built aside and published whole, so other threads see null until it is complete.
                JSONArray settings = new JSONArray();
                int configCount = configs.length();
                for (int index = 0; index < configCount; index++)
                {
                    try
                    {
                        JSONObject v = configs.getJSONObject( index );
                        String fField = v.getString( "tag" );
                        int    fType =  v.getInt( "type" );
                        int    fLine =  v.getInt( "line" );
                        int    fCount = v.getInt( "count" );
                        JSONObject setting = new JSONObject();
                        setting.put( "tag", fField );
                        // A line of -1 means no label was found, so the tag itself serves as the
                        // display name.
                        if ( fLine == -1 )
                            setting.put( "name", fField );
                        else
                            setting.put( "name", langLines.get( fLine ) );
                        setting.put( "type", fType );
                        // 仅类型0的参数带取值列表
                        JSONArray settingValues = new JSONArray();
                        if ( fType == 0 && fLine != -1 )
                        {
                            for ( int line = 1; line <= fCount; line++ )
                                settingValues.put( langLines.get( fLine + line ) );
                        }
                        setting.put( "values", settingValues );
                        // add to settings
                        if ( !fField.equals("WiFi") )
                        {
                            settings.put( setting );
                            DebugLog.log( tag, "index[" + index + "]:\n" + setting );
                        }
                    }
                    catch ( JSONException je )
                    {
                        je.printStackTrace();
                        // A JSON error stops the loop; entries built before it are still published
                        // and the rest are dropped.
                        break;
                    }
                }
                SettingDao.this.settings = settings;

                // The working lists are released only after settings is published, since building
                // it reads them.
                if ( langLines != null )
                {
                    langLines.clear();
                    langLines = null;
                }
                if ( optionLines != null )
                {
                    optionLines.clear();
                    optionLines = null;
                }
                if ( cfgLines != null )
                {
                    cfgLines.clear();
                    cfgLines = null;
                }
                configs = null;
                // Called on the worker thread, after settings is visible to readers.
                host.onSettingsReady();
            }
        }).start();
    }

    public SettingDao(DeviceContext host)
    {
        // model is copied here once, so a later change to the host's product type does not affect
        // load.
        this.host = host;
        this.model = host.config.productType;
    }

    @Override
    public JSONArray getSettings() {
        // Null until the first load completes; after a later load it returns the newly published
        // array.
        return this.settings;
    }
}
