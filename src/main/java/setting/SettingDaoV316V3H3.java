package setting;

import core.DeviceContext;

/**
 * The V316_V3H3 camera writes its menu files in the same layout as V316.
 */
public class SettingDaoV316V3H3 extends SettingDaoV316
{
    public SettingDaoV316V3H3(DeviceContext host)
    {
        super(host);
    }
}
