/*
 * Polls a camera's status on a background thread for as long as the context keeps the same link
 * value, and forwards live-stream switches to it. start captures the current link value; the loop
 * checks it before every poll, so a change stops the old thread without interrupting it. A status
 * IOException reports the loss for the captured link and ends the thread. setSource hands its
 * command to ctx.post, so the caller is not blocked and a stream failure is only logged.
 */
package driver;

import core.AppLog;
import core.DeviceContext;

import java.io.IOException;

import video.VideoSource;

/**
 * The control link to the camera: asks its status every second while the link lasts, and
 * switches its live stream. A failed status ends the link.
 */
public class CtrlDriver {

    private final String tag = "XFCtrlDriver";
    /**
     * Milliseconds to sleep after each successful status update, so polls are spaced by one second
     * plus however long the update takes.
     */
    private static final long PERIOD = 1000;
    protected final DeviceContext ctx;

    public CtrlDriver(DeviceContext ctx) {
        this.ctx = ctx;
    }

    public void start() {
        // Captured once, so this thread serves only the link that was current at start; a later
        // link value makes the loop condition false.
        final int link = ctx.getLink();
        Thread poll = new Thread(new Runnable() {
            @Override
            public void run() {
                while (ctx.getLink() == link) {
                    try {
                        ctx.updateStatus();
                    } catch (IOException e) {
                        AppLog.log(tag, "status failed: " + e);
                        // The captured value is passed, not ctx.getLink(), so the report names the
                        // link this thread was polling.
                        ctx.onLinkLost(link);
                        return;
                    }
                    try {
                        Thread.sleep(PERIOD);
                    } catch (InterruptedException e) {
                        // An interrupt ends polling quietly, without reporting the link as lost.
                        return;
                    }
                }
            }
        }, "XFCtrlLink");
        // Daemon, so a poller still sleeping does not keep the JVM alive.
        poll.setDaemon(true);
        poll.start();
    }

    public void setSource(final VideoSource source) {
        // A failed stream command is logged and nothing else; unlike a failed status, it does not
        // end the link.
        ctx.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // LIVE sends "1"; any other source, NONE included, sends "0".
                    ctx.command("stream", "value", source == VideoSource.LIVE ? "1" : "0");
                } catch (IOException e) {
                    AppLog.log(tag, "stream failed: " + e);
                }
            }
        });
    }
}
