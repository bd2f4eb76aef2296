/*
 * Builds one settings repository at construction, chosen by the device's configured version
 * string, and forwards every listing, lookup, value read and reload to it.
 */
package app.weltanex;

import core.DeviceContext;

import org.json.JSONArray;
import org.json.JSONObject;

import setting.SettingDao;
import setting.SettingDaoV316;
import setting.SettingDaoV316V3H3;
import setting.SettingRepository;

public class WeltaNexManager {
    private final String TAG;
    /**
     * Set only in the constructor and used by every public method.
     */
    private SettingRepository delegate;

    public JSONArray getList() {
        return this.delegate.getSettings();
    }

    public JSONObject getConfig(String id) {
        return this.delegate.findSetting(id);
    }

    /**
     * The default is passed through as an int, while the result comes back as a String.
     */
    public String getValue(String id, int defaultValue) {
        return this.delegate.getSettingValue(id, defaultValue);
    }

    public WeltaNexManager(DeviceContext deviceContext) {
        this.TAG = "WeltaNexMgr";
        // Matches are exact and case-sensitive: "V3", "V316" and "V316_V3H3" each get their own
        // repository, and lowercase "v553" reuses the SettingDaoV316 repository.
        if (deviceContext.config.version.equals("V3")) {
            this.delegate = new SettingDao(deviceContext);
        } else if (deviceContext.config.version.equals("V316")) {
            this.delegate = new SettingDaoV316(deviceContext);
        } else if (deviceContext.config.version.equals("V316_V3H3")) {
            this.delegate = new SettingDaoV316V3H3(deviceContext);
        } else if (!deviceContext.config.version.equals("v553")) {
            // unsupported model: no delegate is set
        } else {
            this.delegate = new SettingDaoV316(deviceContext);
        }
    }

    /**
     * Reloading is left to the repository chosen in the constructor.
     */
    public void refresh() {
        this.delegate.load();
    }
}
