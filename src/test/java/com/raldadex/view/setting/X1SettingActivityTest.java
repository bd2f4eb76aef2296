/*
 * Checks the settings screen against a simulated V316 camera. The menu must have 21 rows, and row
 * 0 must show Video resolution with its current value 1080P 30fps. Choosing row 1 of that row's
 * value dialog stores video_resolution 1 on the camera and redraws the row as 720P 60fps. Clicking
 * row 1 of the menu sets record_sound to 1 with no dialog step.
 */
package com.raldadex.view.setting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dv2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class X1SettingActivityTest {

    @Test
    public void menuListsValuesAndAChoiceReachesTheCamera() throws Exception {
        CameraRig rig = new CameraRig("V316");
        rig.connect();
        X1SettingActivity screen = Robolectric.buildActivity(X1SettingActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv_setting);
        assertEquals(21, list.getAdapter().getCount());
        // getView with no recycled view builds the row fresh from the adapter, so its texts show
        // the adapter's current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Video resolution", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1080P 30fps", ((TextView) row.findViewById(R.id.tv_value)).getText().toString());

        list.performItemClick(null, 0, 0);
        ListView values = ShadowDialog.getLatestDialog().findViewById(R.id.lv_params);
        values.performItemClick(null, 1, 1);
        rig.until(() -> rig.camera.getValue("video_resolution") == 1);
        // The row is rebuilt on each poll; a view fetched before the change would keep the old
        // text.
        rig.until(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_value))
                .getText().toString().equals("720P 60fps"));

        // Row 1 needs no dialog: the click alone changes record_sound on the camera.
        list.performItemClick(null, 1, 1);
        rig.until(() -> rig.camera.getValue("record_sound") == 1);
        rig.stop();
    }
}
