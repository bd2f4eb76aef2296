package util;

import app.weltanex.WeltaNexManager;

import core.DeviceContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps WeltaNexManager. Every getter returns null until init has run.
 */
public class SettingTool
{
    private final String tag = "WeltaNexTool";

	private DeviceContext host;
	private WeltaNexManager delegate;
	private boolean ready = false;

    public SettingTool(DeviceContext host)
    {
        this.host = host;
        this.delegate = new WeltaNexManager(host);
    }

    public int init()
    {
		// The menu files are read on a background thread; when it has built the list, the
		// loader notifies the host, so the host's onSettingsReady sees the loaded settings.
		this.ready = true;
		this.delegate.refresh();

        return 0;
    }

	public JSONArray getSettings()
    {
        if (!this.ready)
			return null;
        return this.delegate.getList();
    }

	/** 获取某个参数的描述信息 */
    public JSONObject getSetting( String tag )
    {
        if (!this.ready)
			return null;
        return this.delegate.getConfig( tag );
    }

	/** 获取某个参数取值 */
    public String getSettingValue( String tag,  int index)
    {
        if (!this.ready)
			return null;
        return this.delegate.getValue( tag, index );
    }
}
