package driver;

import core.DeviceContext;

/**
 * The V3 family's control link; it works as CtrlDriver does.
 */
public class DriverV3 extends CtrlDriver {

    public DriverV3(DeviceContext ctx) {
        super(ctx);
    }
}
