/*
 * Opens X1ShowPhotoActivity from a V3 camera's file list and walks through it. A swipe moves the
 * viewer from item 1 to item 2. The cancel button toggles the shared selection list and its mark.
 * The video tag starts X1PlayVideoActivity with the card path. Pulling the card while playing
 * finishes the player with result 0xb003; handing that result back makes the viewer finish and
 * start the preview.
 */
package com.raldadex.view.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dv2.R;
import com.raldadex.view.file.viewpagerindicator.HackyViewPager;
import com.raldadex.view.preview.X1PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import support.CameraRig;

/**
 * A fixed 400 × 800 dp screen, so the touch x positions below land inside the pager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class X1ShowPhotoActivityTest {

    /**
     * A single-pointer event at (x, 300) with the same down and event time; it is recycled once
     * dispatched.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, 300, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void viewerSwipesSelectsAndPlaysAVideo() throws Exception {
        CameraRig rig = new CameraRig("V3");
        rig.connect();
        XPFile2Activity list = Robolectric.buildActivity(XPFile2Activity.class).setup().get();
        // The V3 card lists two files, so the index reads "1 / 2".
        rig.until(() -> list.gAdapter.getCount() == 2);
        list.gGridViewBg.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(X1ShowPhotoActivity.class.getName(), open.getComponent().getClassName());
        // Set before the viewer is built, so the viewer shows the selection mark that the cancel
        // clicks below toggle.
        open.putExtra(X1ShowPhotoActivity.TAG_SHOWSELECT, true);

        X1ShowPhotoActivity viewer = Robolectric.buildActivity(X1ShowPhotoActivity.class, open).setup().get();
        TextView index = viewer.findViewById(R.id.indextxt);
        assertEquals("1 / 2", index.getText().toString());
        HackyViewPager pager = viewer.findViewById(R.id.hackview);
        // A drag from x 700 to x 100 swipes right to left by 600 px, moving to the next item, "2 /
        // 2".
        touch(pager, MotionEvent.ACTION_DOWN, 700);
        touch(pager, MotionEvent.ACTION_MOVE, 400);
        touch(pager, MotionEvent.ACTION_MOVE, 100);
        touch(pager, MotionEvent.ACTION_UP, 100);
        assertEquals("2 / 2", index.getText().toString());
        assertEquals("2024_0101_090000.MP4", ((TextView) viewer.findViewById(R.id.photoname)).getText().toString());

        ImageView mark = viewer.findViewById(R.id.select_img);
        // The first click adds the shown file to gListFileSelected and marks it selected. The
        // second click removes it. The list is static, so it is shared by every viewer.
        viewer.findViewById(R.id.cancel).performClick();
        assertEquals(1, X1ShowPhotoActivity.gListFileSelected.size());
        assertEquals(R.drawable.x1_file_file_item_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
        viewer.findViewById(R.id.cancel).performClick();
        assertEquals(0, X1ShowPhotoActivity.gListFileSelected.size());
        assertEquals(R.drawable.x1_file_file_item_not_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());

        // The video tag shows only once the page's view is ready.
        rig.until(() -> pager.getChildAt(0).findViewById(R.id.video_tag).getVisibility() == View.VISIBLE);
        pager.getChildAt(0).findViewById(R.id.video_tag).performClick();
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals(X1PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the file's url, ending in the card's video path.
        assertTrue(play.getStringExtra("video_path"), play.getStringExtra("video_path").endsWith("/video/2024_0101_090000.MP4"));

        ActivityController<X1PlayVideoActivity> player = Robolectric.buildActivity(X1PlayVideoActivity.class, play).setup();
        // The card is pulled while playing; the player must finish with result 0xb003.
        rig.camera.pullCard();
        rig.until(() -> player.get().isFinishing());
        assertEquals(0xb003, shadowOf(player.get()).getResultCode());
        // Hands the player's result to the viewer, as the framework would on return.
        shadowOf(viewer).receiveResult(play, 0xb003, null);
        rig.until(() -> viewer.isFinishing());
        assertEquals(X1PreviewActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        rig.stop();
    }
}
