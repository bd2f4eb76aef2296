/*
 * Exercises the W18DVToolApi facade and its DVCtrlApi controller against a simulated V316 camera,
 * without a screen except for the render view test. connect() initialises the API with the
 * Robolectric application, connects, waits for rig.await(8193) and only then takes getDVCtrl(), so
 * every test starts connected with a controller. tearDown disconnects before stopping the rig. The
 * tests cover status reads, mode changes and the render ratio, value setters and their menu
 * strings, recording and photos with the codes launch returns, battery, the file list, and the
 * link going down.
 */
package com.weapons18.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.io.File;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class W18DVToolApiTest {

    private CameraRig rig;
    private DVCtrlApi dv;

    @Before
    public void connect() throws Exception {
        rig = new CameraRig("V316");
        W18DVToolApi.init(RuntimeEnvironment.getApplication());
        W18DVToolApi.connectDevice();
        assertNotNull(rig.await(8193));
        assertTrue(W18DVToolApi.isDeviceConnected());
        dv = W18DVToolApi.getDVCtrl();
    }

    @After
    public void tearDown() {
        W18DVToolApi.disConnectDevice();
        rig.stop();
    }

    @Test
    public void stoppedCameraFailsTheConnect() {
        rig.stop();
        // Connecting to a stopped rig yields 8194 rather than 8193, leaves the API disconnected
        // and gives no controller.
        W18DVToolApi.connectDevice();
        assertNotNull(rig.await(8194));
        assertFalse(W18DVToolApi.isDeviceConnected());
        assertNull(W18DVToolApi.getDVCtrl());
    }

    @Test
    public void statusMatchesTheCamera() {
        rig.camera.setCardSize(1L << 30);
        // Old messages are cleared so the await after updateDevStatus waits for a fresh 53000
        // rather than an earlier one.
        rig.messages.clear();
        W18DVToolApi.updateDevStatus();
        rig.await(53000);
        // 1L << 30 is 1073741824 bytes; until waits for the controller to see that total.
        rig.until(() -> dv.getTFCardSizeTotal() == 1L << 30);
        assertEquals(0, dv.getCurMode());
        assertEquals(4, dv.getCurModeCapture());
        assertFalse(dv.isRecording() || dv.isCapturing());
        long used = 0;
        for (String p : rig.camera.mediaFiles()) used += new File(rig.card, p).length();
        // Free space must be below the card size minus the bytes of the media files already on the
        // card.
        assertTrue(dv.getTFCardSizeLeft() < (1L << 30) - used);
        assertEquals("1080P 30fps", dv.getModeResolutionStr(0));
        assertEquals("Loop recording", dv.getRecordLoopTimeInfo().optString("name"));
    }

    @Test
    public void modeSetsTheRenderRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        // The render view is added to parent as its first child, sized from 1280 by 720.
        W18DVToolApi.initVideoView(activity, parent, 1280, 720);
        // 1280:720 reduces to 16:9, and the ratio width reads 16.
        assertEquals(16, W18DVToolApi.getRenderViewRatioWidth());
        dv.changeMode(5);
        rig.until(() -> W18DVToolApi.getRenderViewRatioWidth() == 4);
        assertEquals(5, rig.camera.getMode());
        assertEquals(5, dv.getCurModeCapture());
        // In mode 5 the ratio width is 4, and 960 is 1280 * 3 / 4, the height of a 4:3 picture
        // 1280 wide.
        assertEquals(960, parent.getChildAt(0).getLayoutParams().height);
        dv.changeMode(0);
        rig.until(() -> W18DVToolApi.getRenderViewRatioWidth() == 16);
        assertEquals(0, dv.getCurMode());
    }

    @Test
    public void valuesReachTheCameraAndReadAsMenuText() {
        dv.setModeResolutionValue(0, 1);
        dv.setModeResolutionValue(4, 2);
        dv.setRecordLoopTimeValue(2);
        dv.setRecordLapseTimeValue(1);
        dv.setCaptureAutoTimeValue(1);
        dv.setCaptureMotionTimeValue(1);
        dv.setCaptureTimerTimeValue(1);
        // Only the last setter is waited on; the other values are checked straight after, so they
        // must have landed by then.
        rig.until(() -> dv.getCaptureTimerTimeValue() == 1);
        assertEquals(1, rig.camera.getValue("video_resolution"));
        assertEquals("720P 60fps", dv.getModeResolutionStr(0));
        assertEquals("5M", dv.getModeResolutionStr(5));
        // getModeResolutionInfo returns JSON whose values array holds the menu strings by index.
        assertEquals("480P 240fps", dv.getModeResolutionInfo(1).optJSONArray("values").optString(1));
        assertEquals("3 min", dv.getRecordLoopTimeStr());
        assertEquals("1 s", dv.getRecordLapseTimeStr());
        assertEquals("30 s", dv.getCaptureAutoTimeStr());
        assertEquals("2 s", dv.getCaptureMotionTimeStr());
        assertEquals("10 s", dv.getCaptureTimerTimeStr());
        assertEquals(1, rig.camera.getValue("Time_take_photos"));
    }

    @Test
    public void recordPhotoAndRefusals() {
        int files = rig.camera.mediaFiles().size();
        // launch returns 0 when it starts recording; a second launch while recording is refused
        // with -11.
        assertEquals(0, dv.launch());
        rig.until(() -> dv.isRecording());
        assertEquals(-11, dv.launch());
        rig.until(() -> dv.getRecordingTime() >= 1);
        // abort ends the recording, which must leave one new .mp4 at index files.
        dv.abort();
        rig.until(() -> !dv.isRecording());
        assertEquals(files + 1, rig.camera.mediaFiles().size());
        assertTrue(rig.camera.mediaFiles().get(files).endsWith(".mp4"));

        dv.changeMode(4);
        rig.until(() -> dv.getCurMode() == 4);
        // In photo mode 4 a single launch takes one picture, the .jpg at index files + 1.
        assertEquals(0, dv.launch());
        rig.until(() -> rig.camera.mediaFiles().size() == files + 2);
        assertTrue(rig.camera.mediaFiles().get(files + 1).endsWith(".jpg"));

        rig.camera.setCardSize(1L << 20);
        rig.until(() -> dv.getTFCardSizeTotal() == 1L << 20);
        // With the card at 1L << 20 bytes launch returns -14; once the card is pulled the total
        // reads 0 and launch returns -13.
        assertEquals(-14, dv.launch());
        rig.camera.pullCard();
        rig.until(() -> dv.getTFCardSizeTotal() == 0);
        assertEquals(-13, dv.launch());
    }

    @Test
    public void batteryComesFromTheCamera() {
        rig.camera.setBattery(55);
        dv.reqBatteryInfo();
        // The battery level set on the camera comes back after 49164 arrives.
        assertNotNull(rig.await(49164));
        assertEquals(55, dv.getBatteryInfo());
    }

    @Test
    public void filesPageDeleteAndThumbnails() throws Exception {
        W18DVToolApi.refreshFileData();
        assertNotNull(rig.await(52995));
        assertEquals(4, W18DVToolApi.getAllFileCount());
        // Asks for up to three files from index 2; only two of the four remain there.
        JSONArray page = W18DVToolApi.getFilesOrderByTimeIndexAndLength(2, 3);
        assertEquals(2, page.length());
        String devPath = page.getJSONObject(0).getString("dev_path");

        W18DVToolApi.deleteDevFile(devPath);
        W18DVToolApi.refreshFileData();
        // Two 52995 results are expected after the second refresh, and the deletion leaves three
        // files.
        assertEquals(2, rig.await(52995, 2).size());
        assertEquals(3, W18DVToolApi.getAllFileCount());

        org.json.JSONObject first = W18DVToolApi.getFilesOrderByTimeIndexAndLength(0, 1).getJSONObject(0);
        W18DVToolApi.getFileExtInfos(first.getString("name"), first.getString("url"), first.getString("url_thumb_pic"), "");
        // Asking for the extra info of the newest file yields a 52999 result carrying that file's
        // name.
        assertEquals(first.getString("name"), rig.await(52999).getString("name"));
    }

    @Test
    public void linkLossAndDisconnect() {
        W18DVToolApi.disConnectDevice();
        assertFalse(W18DVToolApi.isDeviceConnected());
        // 53000 results that arrive around the disconnect are collected and dropped; after a
        // second sleep none may arrive.
        CameraRig.sleep(1500);
        rig.await(53000, 0);
        rig.messages.clear();
        CameraRig.sleep(1500);
        assertTrue(rig.await(53000, 0).isEmpty());

        W18DVToolApi.connectDevice();
        assertNotNull(rig.await(8193));
        // Stopping the rig while connected yields 8196, and the API then reports not connected.
        rig.stop();
        assertNotNull(rig.await(8196));
        assertFalse(W18DVToolApi.isDeviceConnected());
    }
}
