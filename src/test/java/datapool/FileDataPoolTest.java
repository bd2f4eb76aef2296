/*
 * Tests FileDataPool, which lists the media files of simulated cameras for several firmware
 * versions served by CameraRig. listed() builds a DeviceContext for a version and database mode,
 * puts a new pool in it, calls reset() and waits for 52995 before the pool is queried. Queries
 * return JSON objects newest first with name, type, url, url_thumb_pic and dev_path, and each URL
 * is fetched over HTTP from the rig's local port. Thumbnail URLs fill a private thumbUrls map,
 * read by reflection, which tests poll. count() of -1 and loadAll() of null mean no list is held.
 */
package datapool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.DeviceContext;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class FileDataPoolTest {

    private CameraRig rig;

    @After
    public void tearDown() {
        if (rig != null) rig.stop();
    }

    private FileDataPool listed(String version, String dbMode) throws Exception {
        rig = new CameraRig(version);
        DeviceContext ctx = rig.context(version);
        // The database mode is set in the config before the pool is built and reset.
        ctx.config.dbMode = dbMode;
        FileDataPool pool = new FileDataPool(ctx);
        // The pool is stored in the context before reset(), so it is in place when the refresh
        // runs.
        ctx.fileDataPool = pool;
        pool.reset();
        assertNotNull(rig.await(52995));
        return pool;
    }

    private static String names(JSONArray files) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            sb.append(files.getJSONObject(i).getString("name")).append(' ');
        }
        return sb.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> thumbUrls(FileDataPool pool) throws Exception {
        // thumbUrls is private, so reflection reads it; renaming that field breaks these tests.
        Field f = FileDataPool.class.getDeclaredField("thumbUrls");
        f.setAccessible(true);
        return (Map<String, String>) f.get(pool);
    }

    private void assertServed(String url) throws Exception {
        assertTrue(url, url.startsWith("http://127.0.0.1:" + rig.port + "/"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, c.getResponseCode());
        c.disconnect();
    }

    private void assertListsV316Family(FileDataPool pool) throws Exception {
        assertEquals(4, pool.count());
        JSONArray all = pool.loadAll();
        assertEquals("2024_0101_100300.jpg 2024_0101_100200.mp4 2024_0101_100100.jpg 2024_0101_100000.mp4", names(all));
        // loadPage(2) yields the two newest files; loadRange(1, 2) starts at index 1 and takes
        // two.
        assertEquals("2024_0101_100300.jpg 2024_0101_100200.mp4", names(pool.loadPage(2)));
        assertEquals("2024_0101_100200.mp4 2024_0101_100100.jpg", names(pool.loadRange(1, 2)));
        JSONObject video = all.getJSONObject(1);
        assertServed(video.getString("url"));
        assertServed(video.getString("url_thumb_pic"));
        assertServed(all.getJSONObject(0).getString("url_thumb_pic"));
        assertEquals("/mnt/extsd/DCIM/100MEDIA/2024_0101_100200.mp4", video.getString("dev_path"));
    }

    private Map<String, String> awaitThumbUrls(FileDataPool pool, int count) throws Exception {
        // Polls up to 250 times with CameraRig.sleep(20) between checks, then returns the map
        // whether or not it reached count.
        for (int i = 0; i < 250 && thumbUrls(pool).size() < count; i++) CameraRig.sleep(20);
        return thumbUrls(pool);
    }

    @Test
    public void v316CardListsNewestFirstAndGetsThumbUrls() throws Exception {
        FileDataPool pool = listed("V316", "");
        assertListsV316Family(pool);
        Map<String, String> urls = awaitThumbUrls(pool, 4);
        assertEquals(4, urls.size());
        assertServed(urls.get("2024_0101_100100.jpg"));
        // A photo's thumbnail path sits under .thumb, with an a added to its name and the
        // extension .thm.
        assertTrue(urls.get("2024_0101_100100.jpg").endsWith("/mnt/extsd/DCIM/.thumb/2024_0101_100100a.thm"));
    }

    @Test
    public void aNewRefreshHoldsQueriesUntilItsListIsIn() throws Exception {
        FileDataPool pool = listed("V316", "");
        rig.messages.clear();
        // the camera builds its database under its own lock, so the download waits here
        synchronized (rig.camera) {
            pool.reset();
            // reset() drops the earlier list at once, so the old four files are gone while the new
            // list is held back.
            assertEquals(-1, pool.count());
            assertNull(pool.loadAll());
        }
        assertNotNull(rig.await(52995));
        assertEquals(4, pool.count());
    }

    @Test
    public void v553CardListsAndPutsThumbUrls() throws Exception {
        FileDataPool pool = listed("v553", "");
        assertListsV316Family(pool);
        Map<String, String> urls = awaitThumbUrls(pool, 4);
        assertEquals(4, urls.size());
        assertServed(urls.get("2024_0101_100000.mp4"));
    }

    @Test
    public void v316V3H3CardLists() throws Exception {
        assertListsV316Family(listed("V316_V3H3", ""));
    }

    @Test
    public void v3CardListsFromDefaultAndDbdirDatabase() throws Exception {
        // Each pass makes a new rig through listed() and stops it at the end, so tearDown stops
        // the last one a second time.
        for (String dbMode : new String[] {"", "dbdir"}) {
            FileDataPool pool = listed("V3", dbMode);
            assertEquals(2, pool.count());
            JSONArray all = pool.loadAll();
            assertEquals("2024_0101_090100.jpg 2024_0101_090000.MP4", names(all));
            assertEquals("video", all.getJSONObject(1).getString("type"));
            assertServed(all.getJSONObject(1).getString("url"));
            assertServed(all.getJSONObject(1).getString("url_thumb_pic"));
            // Asking for five from index 1 returns the single file there.
            assertEquals("2024_0101_090000.MP4", names(pool.loadRange(1, 5)));
            // The empty mode keeps media.db at the card root; dbdir keeps it under db/.
            assertTrue(new java.io.File(rig.card, dbMode.isEmpty() ? "media.db" : "db/media.db").exists());
            rig.stop();
        }
    }

    @Test
    public void stoppedCameraFailsTheRefresh() throws Exception {
        rig = new CameraRig("V316");
        // The rig is stopped before reset(), so the refresh ends with 52996 instead of 52995 and
        // no list is held.
        rig.stop();
        DeviceContext ctx = rig.context("V316");
        FileDataPool pool = new FileDataPool(ctx);
        pool.reset();
        assertNotNull(rig.await(52996));
        assertEquals(-1, pool.count());
        assertNull(pool.loadAll());
    }
}
