/*
 * Runs the launcher activity end to end. With a camera present, clicking connect must start
 * X1PreviewActivity, which then shows the camera's mode, resolution, storage and battery. With the
 * camera stopped, the launcher stays, shows the connect_fail text, and its album button opens
 * XPFile2Activity on the phone side.
 */
package com.raldadex.view.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dv2.R;
import com.raldadex.view.file.XPFile2Activity;
import com.raldadex.view.preview.X1PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class X1ConnectActivityTest {

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherConnectsAndThePreviewShowsTheCamera() throws Exception {
        CameraRig rig = new CameraRig("V316");
        // Battery 95 must show the full-battery drawable below.
        rig.camera.setBattery(95);
        X1ConnectActivity launcher = Robolectric.buildActivity(X1ConnectActivity.class).setup().get();
        // The click must produce a rig report, and the next started activity must be the preview.
        launcher.findViewById(R.id.btn_connect).performClick();
        assertNotNull(rig.await(8193));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(X1PreviewActivity.class.getName(), next.getComponent().getClassName());

        // Built from the launcher's own intent, so the preview gets the same extras.
        X1PreviewActivity preview = Robolectric.buildActivity(X1PreviewActivity.class, next).setup().get();
        rig.await(49164);
        // The storage text fills in after the camera answers; waiting for it means the other
        // fields can be checked too.
        rig.until(() -> text(preview, R.id.storage).length() > 0);
        assertEquals("Video", text(preview, R.id.tv_mode_lan));
        assertEquals("1080P 30fps", text(preview, R.id.btn_set_resolution));
        assertEquals("8.00G/8.00G", text(preview, R.id.storage));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.battery).getVisibility());
        assertEquals(R.drawable.x1_preview_battery_full,
                shadowOf(preview.findViewById(R.id.battery).getBackground()).getCreatedFromResId());
        rig.stop();
    }

    @Test
    public void noCameraStaysAndTheAlbumOpensOffline() throws Exception {
        CameraRig rig = new CameraRig("V316");
        // Stopped before the click, so connecting fails.
        rig.stop();
        X1ConnectActivity launcher = Robolectric.buildActivity(X1ConnectActivity.class).setup().get();
        launcher.findViewById(R.id.btn_connect).performClick();
        assertNotNull(rig.await(8194));
        assertEquals(launcher.getString(R.string.connect_fail), text(launcher, R.id.tv_state));
        // Without a connection, the album opens on the phone's files (FILE_PATH_PHONE).
        launcher.findViewById(R.id.btn_album).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(XPFile2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(XPFile2Activity.FILE_PATH_PHONE, next.getIntExtra(XPFile2Activity.TAG_FILE_PATH, -1));
    }
}
