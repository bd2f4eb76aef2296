/*
 * Drives the camera preview screen under Robolectric against a simulated V316 camera from
 * CameraRig. Each test clicks buttons or picks dialog rows, then uses rig.until to wait until the
 * camera's state and the screen's text agree. open() connects the rig before building the activity
 * and waits until the storage label is filled in, so every test starts from a populated screen;
 * tearDown stops the rig. The tests cover recording and photos, mode changes, value dialogs,
 * rotation, leaving through the files button or a double back press, and losing the camera.
 */
package com.raldadex.view.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dv2.R;
import com.raldadex.view.file.XPFile2Activity;
import com.weapons18.api.W18DVToolApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class X1PreviewActivityTest {

    private CameraRig rig;
    private X1PreviewActivity preview;

    @Before
    public void open() throws Exception {
        rig = new CameraRig("V316");
        rig.connect();
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers below look them up.
        preview = Robolectric.buildActivity(X1PreviewActivity.class).setup().get();
        rig.until(() -> text(R.id.storage).length() > 0);
    }

    @After
    public void tearDown() {
        rig.stop();
    }

    private String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        preview.findViewById(id).performClick();
    }

    /**
     * Picks a row in the newest dialog's lv_params list, passing the index as both position and id
     * and no row view.
     */
    private void choose(int index) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_params);
        list.performItemClick(null, index, index);
    }

    @Test
    public void recordThenPhoto() {
        // The file count is taken before recording so later checks can count exactly the files
        // this test adds.
        int files = rig.camera.mediaFiles().size();
        click(R.id.btn_start);
        // The counter must show a time below ten seconds, matched by the prefix 00:00:0, while the
        // camera reports recording.
        rig.until(() -> rig.camera.isRecording() && text(R.id.tv_count_time).startsWith("00:00:0"));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.bg_rec_cnt).getVisibility());
        // While recording, the settings button answers with the device_busy toast.
        click(R.id.btn_goset);
        assertEquals(preview.getString(R.string.device_busy), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_start);
        // Stopping must add exactly one file to the card and empty the counter.
        rig.until(() -> rig.camera.mediaFiles().size() == files + 1 && text(R.id.tv_count_time).isEmpty());

        click(R.id.btn_mode_4);
        rig.until(() -> rig.camera.getMode() == 4 && text(R.id.tv_mode_lan).equals("Photo"));
        click(R.id.btn_start);
        rig.until(() -> rig.camera.mediaFiles().size() == files + 2);
        // The photo is the newest entry, at index files + 1, and must be a JPEG.
        assertTrue(rig.camera.mediaFiles().get(files + 1).endsWith(".jpg"));
    }

    @Test
    public void modeByButtonToggleAndDialog() {
        click(R.id.btn_mode_2);
        rig.until(() -> rig.camera.getMode() == 2 && text(R.id.tv_mode_lan).equals("Loop video"));
        // btn_mode_change moves from mode 2, loop video, to mode 4, photo, and back again; in
        // photo mode btn_mode_5 is visible.
        click(R.id.btn_mode_change);
        rig.until(() -> rig.camera.getMode() == 4 && text(R.id.tv_mode_lan).equals("Photo"));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.btn_mode_5).getVisibility());
        click(R.id.btn_mode_change);
        rig.until(() -> rig.camera.getMode() == 2);
        click(R.id.btn_set_capturemode_lan);
        // Row 3 of the capture mode dialog puts the camera in mode 7, labelled Timer photo.
        choose(3);
        rig.until(() -> rig.camera.getMode() == 7 && text(R.id.tv_mode_lan).equals("Timer photo"));
    }

    @Test
    public void resolutionAndTimeByDialogs() {
        click(R.id.btn_set_resolution);
        choose(1);
        // Row 1 of the resolution dialog stores 1 under video_resolution, and the button then
        // reads 720P 60fps.
        rig.until(() -> rig.camera.getValue("video_resolution") == 1 && text(R.id.btn_set_resolution).equals("720P 60fps"));
        click(R.id.btn_chg_porlan);
        rig.until(() -> preview.findViewById(R.id.bgLanscape).isShown());
        // In landscape the time button is hidden at first; choosing row 2 of the video mode dialog
        // gives API mode 2 and shows it.
        assertFalse(preview.findViewById(R.id.btn_settime_lan).isShown());
        click(R.id.btn_set_videomode_lan);
        choose(2);
        rig.until(() -> W18DVToolApi.getDVCtrl().getCurMode() == 2 && preview.findViewById(R.id.btn_settime_lan).isShown());
        click(R.id.btn_settime_lan);
        choose(2);
        // Row 2 of the time dialog stores 2 under video_time_length, shown as 3 min.
        rig.until(() -> rig.camera.getValue("video_time_length") == 2 && text(R.id.btn_settime_lan).equals("3 min"));
    }

    @Test
    public void filesButtonSaysFilesAndOpensTheFiles() {
        View files = preview.findViewById(R.id.btn_gofile);
        // The label is the second child of the button's parent, so this check depends on that
        // layout order.
        TextView word = (TextView) ((ViewGroup) files.getParent()).getChildAt(1);
        assertTrue(word.isShown());
        assertEquals(preview.getString(R.string.files), word.getText().toString());
        click(R.id.btn_gofile);
        // The files button starts XPFile2Activity and finishes the preview itself.
        assertEquals(XPFile2Activity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void rotateAndBackTwiceLeaves() {
        click(R.id.btn_chg_porlan);
        rig.until(() -> preview.findViewById(R.id.bgLanscape).getVisibility() == View.VISIBLE);
        // Landscape hides the portrait top bar and sets the fullscreen window flag.
        assertEquals(View.GONE, preview.findViewById(R.id.top).getVisibility());
        assertTrue((preview.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click(R.id.btn_chg_porlan_lan);
        rig.until(() -> preview.findViewById(R.id.top).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, preview.findViewById(R.id.bgLanscape).getVisibility());

        // The first back press only shows the press_twice_exit toast and leaves the screen open.
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(preview.getString(R.string.press_twice_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(preview.isFinishing());
        preview.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        rig.until(() -> preview.isFinishing());
        // Leaving by the second back press also disconnects the device.
        assertFalse(W18DVToolApi.isDeviceConnected());
    }

    @Test
    public void lostCameraClosesTheScreen() {
        // Stopping the rig under a connected screen makes it finish with the device_lost toast.
        rig.stop();
        rig.until(() -> preview.isFinishing());
        assertEquals(preview.getString(R.string.device_lost), ShadowToast.getTextOfLatestToast());
    }
}
