package setting;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A camera's settings menu: each setting a JSON object with tag, name, type and values.
 */
public interface SettingRepository
{
    /** The setting with this tag, or null. */
    JSONObject findSetting( String tag );

    /** The text of the setting's value at index, or null. */
    String getSettingValue( String tag, int index );

    /** Reads the menu files again. */
    void load();

    JSONArray getSettings();
}
