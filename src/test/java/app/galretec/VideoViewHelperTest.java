/*
 * Checks that VideoViewHelper puts a VideoGlView into its parent and sizes it from the given
 * aspect ratio and the parent's size. It also checks that the renderer writes a snapshot PNG into
 * the work directory's shotcut folder. The renderer is reached by reflection and driven with a
 * do-nothing GL10, so no real surface is needed. A last case blocks the snapshot folder and
 * expects a view to be added anyway.
 */
package app.galretec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import core.DeviceContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.CameraRig;

@RunWith(RobolectricTestRunner.class)
public class VideoViewHelperTest {

    @Test
    public void viewFollowsRatioAndParentAndSavesSnapshots() throws Exception {
        CameraRig rig = new CameraRig("V316");
        // The camera is stopped first; none of these checks needs a live camera.
        rig.stop();
        DeviceContext ctx = rig.context("V316");
        RelativeLayout parent = new RelativeLayout(RuntimeEnvironment.getApplication());
        parent.setLayoutParams(new ViewGroup.LayoutParams(1280, 720));
        VideoViewHelper helper = new VideoViewHelper(RuntimeEnvironment.getApplication(), ctx, ctx.workDir, parent, 1280, 720);
        ViewGroup.LayoutParams view = parent.getChildAt(0).getLayoutParams();
        assertTrue(parent.getChildAt(0) instanceof VideoGlView);
        assertEquals(1280, view.width);
        assertEquals(720, view.height);

        helper.setAspectRatio(4, 3);
        // At ratio 4:3 with width 1280, the height is 1280 × 3 / 4 = 960.
        assertEquals(960, parent.getChildAt(0).getLayoutParams().height);
        parent.setLayoutParams(new RelativeLayout.LayoutParams(640, 480));
        // The parent is now 640 × 480; a refresh sizes the view to exactly that, which is also
        // 4:3.
        helper.refreshRenderView2();
        assertEquals(640, parent.getChildAt(0).getLayoutParams().width);
        assertEquals(480, parent.getChildAt(0).getLayoutParams().height);
        // a parent that fills its own takes its laid-out size
        parent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With MATCH_PARENT, the size comes from layout: 800 × 600, again 4:3.
        parent.layout(0, 0, 800, 600);
        helper.refreshRenderView2();
        assertEquals(800, parent.getChildAt(0).getLayoutParams().width);
        assertEquals(600, parent.getChildAt(0).getLayoutParams().height);

        // The renderer is private; reflection lets the test call its callbacks directly.
        Field f = VideoViewHelper.class.getDeclaredField("renderer");
        f.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) f.get(helper);
        // A GL10 proxy that answers every call with null, so renderer calls do no drawing.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        renderer.onSurfaceChanged(gl, 320, 240);
        helper.setThumbnailSize(100, 100);
        // The snapshot is requested, a frame is drawn, then it is begun and another frame is
        // drawn; the report is awaited only after both frames.
        helper.requestShotcut();
        renderer.onDrawFrame(gl);
        helper.beginShotcut();
        renderer.onDrawFrame(gl);
        JSONObject shot = rig.await(49161);
        assertNotNull(shot);
        File png = new File(shot.getString("shotcut_path"));
        // The file name carries the thumbnail size set above, 100 × 100.
        assertTrue(png.getPath(), png.getName().endsWith("_100x100.png") && png.exists());
        assertEquals(new File(ctx.workDir, "shotcut"), png.getParentFile());

        // a snapshot folder that can't be made still gives a view
        DeviceContext blocked = rig.context("V316");
        // A plain file named shotcut stands where the snapshot folder would go, so the folder
        // cannot be created.
        assertTrue(new File(blocked.workDir, "shotcut").createNewFile());
        RelativeLayout other = new RelativeLayout(RuntimeEnvironment.getApplication());
        new VideoViewHelper(RuntimeEnvironment.getApplication(), blocked, blocked.workDir, other, 1280, 720);
        assertTrue(other.getChildAt(0) instanceof VideoGlView);
    }
}
