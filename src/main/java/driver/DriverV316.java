package driver;

import core.DeviceContext;

/**
 * The V316 family's control link; it works as CtrlDriver does.
 */
public class DriverV316 extends CtrlDriver {

    public DriverV316(DeviceContext ctx) {
        super(ctx);
    }
}
