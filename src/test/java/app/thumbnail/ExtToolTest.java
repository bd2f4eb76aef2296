/*
 * Exercises ExtTool, which reports a file's size and a cached thumbnail for it. The first test
 * gets a thumbnail from the camera, checks its line in the cache record, and then gets the same
 * answer from the cache after the camera's thumbnail is deleted. The second test makes a
 * custom-size thumbnail from a phone file and then clears the cache. The third test drops waiting
 * tasks with clearQueue.
 */
package app.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import core.DeviceContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import media.model.MediaItemV316;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class ExtToolTest {

    /**
     * Set by each test; tearDown stops it even when an assertion fails.
     */
    private CameraRig rig;

    @After
    public void tearDown() {
        rig.stop();
    }

    /**
     * Counts are cumulative over a test: awaitExt(2) requires exactly two reports so far and
     * returns the second one.
     */
    private JSONObject awaitExt(int count) {
        List<JSONObject> exts = rig.await(52999, count);
        assertEquals(count, exts.size());
        return exts.get(count - 1);
    }

    @Test
    public void cameraThumbnailIsCachedAndAnsweredFromTheCacheLater() throws Exception {
        rig = new CameraRig("V316");
        DeviceContext ctx = rig.context("V316");
        // The JSON gives name, url, thumbnail url and sec-video url, all passed to enqueueThumb.
        JSONObject item = new MediaItemV316("/mnt/extsd/DCIM/100MEDIA/2024_0101_100200.mp4", 0, "video").toJson();
        String name = item.getString("name");
        new ExtTool(ctx).enqueueThumb(name, item.getString("url"), item.getString("url_thumb_pic"), item.getString("url_sec_video"));

        JSONObject ext = awaitExt(1);
        assertEquals(name, ext.getString("name"));
        // The reported size is the card file's length.
        assertEquals(new File(rig.card, "DCIM/100MEDIA/" + name).length(), ext.getLong("size"));
        String thumb = ext.getString("thumburl");
        // Without a requested size, the thumbnail is 200 × 200, and that size appears in its path.
        assertTrue(thumb, thumb.contains("200x200") && new File(thumb).exists());
        File record = new File(ctx.workDir, "cache/xf.cache");
        // A record line is name;;size;;width;;height;;thumb path, with ";;" between fields.
        assertTrue(new String(Files.readAllBytes(record.toPath())).startsWith(name + ";;" + ext.getLong("size") + ";;200;;200;;" + thumb));

        // the camera's thumbnail is gone: only the cache can answer now, past a partly written record
        assertTrue(new File(rig.card, "DCIM/.thumb/2024_0101_100200.thm").delete());
        // Appends a record with just two fields; the next lookup has to read past it and still
        // find the full line.
        Files.write(record.toPath(), "part.mp4;;1234\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        // An empty sec-video url, unlike the first call.
        new ExtTool(ctx).enqueueThumb(name, item.getString("url"), item.getString("url_thumb_pic"), "");
        assertEquals(thumb, awaitExt(2).getString("thumburl"));

        // enqueueName asks only for the size; the report's thumburl is empty.
        new ExtTool(ctx).enqueueName(name, item.getString("url"));
        JSONObject sizeOnly = awaitExt(3);
        assertEquals(ext.getLong("size"), sizeOnly.getLong("size"));
        assertEquals("", sizeOnly.getString("thumburl"));
    }

    @Test
    public void phonePhotoGetsItsOwnSizeAndTheCacheClears() throws Exception {
        rig = new CameraRig("V316");
        DeviceContext ctx = rig.context("V316");
        File photo = new File("stubs/camera/sample/photo.jpg");
        ExtTool tool = new ExtTool(ctx);
        // An explicit 640 × 360 size for a file on the phone; the thumbnail name ends with that
        // size.
        tool.enqueueEntry(640, 360, "photo.jpg", photo.getPath(), "", "");
        JSONObject ext = awaitExt(1);
        assertTrue(ext.getString("thumburl").endsWith("640x360.jpg"));
        assertEquals(photo.length(), ext.getLong("size"));

        // clearCache returns 0 here. The record is left at length 0, and the cache folder keeps
        // exactly one entry.
        assertEquals(0, tool.clearCache());
        assertEquals(0, new File(ctx.workDir, "cache/xf.cache").length());
        assertEquals(1, new File(ctx.workDir, "cache").list().length);
    }

    @Test
    public void clearQueueDropsWaitingTasks() throws Exception {
        rig = new CameraRig("V3");
        DeviceContext ctx = rig.context("V3");
        ExtTool tool = new ExtTool(ctx);
        // V3 runs one task at a time, so the later two wait
        String url = ctx.fileUrl("video/2024_0101_090000.MP4");
        tool.enqueueThumb("a.MP4", url, "", "");
        tool.enqueueThumb("b.MP4", url, "", "");
        tool.enqueueThumb("c.MP4", url, "", "");
        // Called right after enqueueing. Within the next second the test allows at most one
        // report, from a task that may already be running.
        tool.clearQueue();
        CameraRig.sleep(1000);
        assertTrue(rig.await(52999, 0).size() <= 1);
        // Neither dropped task is still queued at the default 200 × 200.
        assertTrue(!tool.isQueued("b.MP4", 200, 200) && !tool.isQueued("c.MP4", 200, 200));
    }
}
