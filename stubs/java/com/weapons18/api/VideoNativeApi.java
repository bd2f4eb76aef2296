package com.weapons18.api;

import android.opengl.GLES10;

/**
 * STAND-IN: not the SDK's native renderer, which decodes the camera's stream into the GL surface.
 * svi takes the surface's size as the viewport; svr draws a plain grey frame where the picture
 * would be.
 */
public class VideoNativeApi
{
    public static int svi(int width, int height)
    {
        GLES10.glViewport(0, 0, width, height);
        return 0;
    }

    public static int svr()
    {
        GLES10.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
        return 0;
    }
}
