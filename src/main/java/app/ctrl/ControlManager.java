/*
 * Chooses one CtrlDriver from ctx.config.version when constructed, then passes start and setSource
 * calls straight to it.
 */
package app.ctrl;

import video.VideoSource;

import core.DeviceContext;

import driver.CtrlDriver;
import driver.DriverV3;
import driver.DriverV316;
import driver.DriverV316V3H3;

/**
 * CtrlMgr
 */
public class ControlManager {

    private CtrlDriver driver;
    private final String tag = "XFCtrlMgr";
    public ControlManager( DeviceContext ctx ) {
        // Matching is exact and case-sensitive. "V316" and "v553" both get a DriverV316, and any
        // unlisted version leaves driver unset, so start and setSource need one of these four
        // values.
        if( ctx.config.version.equals("V3") ) {
            driver = new DriverV3(ctx);
        } else if( ctx.config.version.equals("V316") ) {
            driver = new DriverV316(ctx);
        } else if( ctx.config.version.equals("V316_V3H3") ) {
            driver = new DriverV316V3H3(ctx);
        } else if( ctx.config.version.equals("v553") ) {
            driver = new DriverV316(ctx);
        }

    }

    public void start() {
        driver.start();
    }

    public void setSource(VideoSource source)
    {
        driver.setSource(source);
    }
}
