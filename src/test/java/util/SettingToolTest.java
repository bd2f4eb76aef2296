/*
 * Checks that SettingTool has read the camera's whole menu by the time DeviceContext signals that
 * settings are ready. The first test does this for each of the four families against a fresh rig
 * and expects the same 21 entries and values. It uses an anonymous DeviceContext whose
 * onSettingsReady snapshots the tool's settings before the default handling runs. The second test
 * stops the camera straight after downloadMenu, polls the tool for up to 5 s and checks that an
 * unknown tag gives null.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import core.DeviceContext;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class SettingToolTest {

    @Test
    public void everyFamilyReadsTheCameraMenuBeforeTheHostHears() throws Exception {
        for (String version : new String[] {"V3", "V316", "V316_V3H3", "v553"}) {
            CameraRig rig = new CameraRig(version);
            final AtomicReference<JSONArray> seen = new AtomicReference<>();
            // The one-element array lets the anonymous context reach a tool that is created after
            // it. tool[0] must be set before loadSettings, or onSettingsReady would throw a
            // NullPointerException.
            final SettingTool[] tool = new SettingTool[1];
            DeviceContext ctx = new DeviceContext(RuntimeEnvironment.getApplication(),
                    Files.createTempDirectory("work").toString()) {
                @Override
                public void onSettingsReady() {
                    // Taken before super.onSettingsReady, so the test sees exactly what the tool
                    // holds at the moment the hook fires.
                    seen.set(tool[0].getSettings());
                    super.onSettingsReady();
                }
            };
            ctx.config.version = version;
            ctx.downloadMenu();
            tool[0] = new SettingTool(ctx);
            // loadSettings must return true within 5000 ms; the family name labels any failing
            // assert.
            assertTrue(version, ctx.loadSettings(tool[0], 5000));
            // The rig stops before the asserts, so everything below comes from what was already
            // read.
            rig.stop();

            JSONArray settings = seen.get();
            assertNotNull(version, settings);
            assertEquals(version, 21, settings.length());
            JSONObject resolution = settings.getJSONObject(0);
            assertEquals("video_resolution", resolution.getString("tag"));
            assertEquals("Video resolution", resolution.getString("name"));
            assertEquals(0, resolution.getInt("type"));
            assertEquals("[\"1080P 30fps\",\"720P 60fps\"]", resolution.getJSONArray("values").toString());
            assertEquals("Loop recording", tool[0].getSetting("video_time_length").getString("name"));
            assertEquals("8M", tool[0].getSettingValue("photo_resolution", 1));
            assertEquals("[\"3 s\",\"10 s\"]", tool[0].getSetting("Time_take_photos").getJSONArray("values").toString());
            assertEquals(2, tool[0].getSetting("format").getInt("type"));
            assertEquals("Record sound", tool[0].getSetting("record_sound").getString("name"));
        }
    }

    @Test
    public void theMenuShowsOnlyWhenWholeAndAnUnknownTagHasNoValue() throws Exception {
        CameraRig rig = new CameraRig("V316");
        DeviceContext ctx = rig.context("V316");
        ctx.downloadMenu();
        // The camera is gone before the tool exists, so the tool can't fetch anything from it
        // later.
        rig.stop();
        SettingTool tool = new SettingTool(ctx);
        tool.init();
        JSONArray settings = null;
        // The loop spins without sleeping until getSettings stops giving null or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000; settings == null && System.currentTimeMillis() < end; ) {
            settings = tool.getSettings();
        }
        assertNotNull(settings);
        assertEquals(21, settings.length());
        // A tag that is not in the menu gives null rather than an exception.
        assertNull(tool.getSettingValue("no_such_tag", 0));
    }
}
