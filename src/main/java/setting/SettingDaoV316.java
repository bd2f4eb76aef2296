package setting;

import core.DeviceContext;

/**
 * The V316 and v553 cameras write their menu files in the same layout as V3.
 */
public class SettingDaoV316 extends SettingDao
{
    public SettingDaoV316(DeviceContext host)
    {
        super(host);
    }
}
