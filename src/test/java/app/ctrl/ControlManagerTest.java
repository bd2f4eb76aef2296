/*
 * Drives a ControlManager against a V316 camera rig through its whole life. It checks the first
 * status, a card removal, a live-stream switch and the link loss after the camera stops. Each
 * phase waits for a rig report before asserting on the context's status.
 */
package app.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.DeviceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.CameraRig;
import video.VideoSource;

@RunWith(RobolectricTestRunner.class)
public class ControlManagerTest {

    @Test
    public void linkReportsStatusCardChangeStreamAndLoss() throws Exception {
        CameraRig rig = new CameraRig("V316");
        DeviceContext ctx = rig.context("V316");
        ctx.setConnected(true);
        ControlManager link = new ControlManager(ctx);
        link.start();
        assertNotNull(rig.await(53000));
        assertEquals(0, ctx.status.getInt("mode"));
        assertTrue(ctx.status.getLong("tf_total") > 0);

        // After the card is pulled, the next status report must show a total of 0.
        rig.camera.pullCard();
        assertNotNull(rig.await(49162));
        assertEquals(0, ctx.status.getLong("tf_total"));

        link.setSource(VideoSource.LIVE);
        // Polls the camera up to 100 times, 20 ms apart, so the stream command has about two
        // seconds to arrive.
        for (int i = 0; i < 100 && !rig.camera.isStreaming(); i++) CameraRig.sleep(20);
        assertTrue(rig.camera.isStreaming());

        // Once the rig stops, the test expects one more report and a context that is no longer
        // connected.
        rig.stop();
        assertNotNull(rig.await(8196));
        assertFalse(ctx.isConnected());
    }
}
