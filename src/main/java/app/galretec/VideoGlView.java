package app.galretec;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The surface the camera's live picture is rendered on.
 */
public class VideoGlView extends GLSurfaceView
{
    public VideoGlView(Context context)
    {
        super(context);
    }
}
