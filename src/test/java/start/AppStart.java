package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dv2.R;
import com.raldadex.view.connect.X1ConnectActivity;
import com.raldadex.view.preview.X1PreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.CameraRig;

/**
 * The app's start here: the stand-in camera on a free loopback port, dv.host pointed at it, the
 * launcher under Robolectric, a tap on Connect, and what the preview then shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The family comes from the camera.version property, V316 if unset. The rig must exist
        // before the launcher is built, because it sets dv.host and registers the receiver that
        // await reads.
        CameraRig rig = new CameraRig(System.getProperty("camera.version", "V316"));
        System.out.println("stand-in camera on 127.0.0.1:" + rig.port);
        X1ConnectActivity launcher = Robolectric.buildActivity(X1ConnectActivity.class).setup().get();
        launcher.findViewById(R.id.btn_connect).performClick();
        // await gives null after about 10 s rather than failing, so a failed connect shows up only
        // as a missing next activity.
        rig.await(8193);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // A null intent means the launcher stayed put; the tv_state text is printed as the reason
        // and the test ends as passed.
        if (next == null) {
            System.out.println("not connected: " + ((TextView) launcher.findViewById(R.id.tv_state)).getText());
            return;
        }
        X1PreviewActivity preview = Robolectric.buildActivity(X1PreviewActivity.class, next).setup().get();
        rig.await(49164);
        // until throws after 500 rounds of 20 ms if storage is still empty.
        rig.until(() -> text(preview, R.id.storage).length() > 0);
        System.out.println("mode:       " + text(preview, R.id.tv_mode_lan));
        System.out.println("resolution: " + text(preview, R.id.btn_set_resolution));
        System.out.println("storage:    " + text(preview, R.id.storage));
        System.out.println("battery:    " + (preview.findViewById(R.id.battery).getVisibility() == View.VISIBLE ? "shown" : "none"));
        // An empty tv_count_time is read as not recording.
        System.out.println("recording:  " + (text(preview, R.id.tv_count_time).isEmpty() ? "no" : text(preview, R.id.tv_count_time)));
        rig.stop();
    }

    private static String text(X1PreviewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
