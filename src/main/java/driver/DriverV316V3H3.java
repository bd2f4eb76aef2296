package driver;

import core.DeviceContext;

/**
 * The V316_V3H3 control link; it works as V316's does.
 */
public class DriverV316V3H3 extends DriverV316 {

    public DriverV316V3H3(DeviceContext ctx) {
        super(ctx);
    }
}
