/*
 * Puts an OpenGL view into a RelativeLayout, centered and sized to the parent's width at a set
 * aspect ratio, and saves thumbnails of what it renders. The GlRenderer runs on the GL thread and
 * paints only a clear color until beginShotcut switches it to calling VideoNativeApi.svi after a
 * resize and VideoNativeApi.svr every frame; endShotcut switches it back. Calls from the UI side
 * reach the renderer only through volatile flags. A requestShotcut is served on the next recording
 * frame: the frame is read back, scaled to a thumbnail, written as a PNG into the shotcut
 * directory, and its path is sent to the DeviceContext as JSON.
 */
package app.galretec;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import core.AppLog;
import core.DeviceContext;

import com.weapons18.api.VideoNativeApi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoViewHelper
{

    // #region Variable Definition
    private GlRenderer renderer = null;

    private VideoGlView glView = null;

    private Context context = null;

    /**
     * Receives the JSON message built after each saved thumbnail, and that call is made on the GL
     * thread.
     */
    private DeviceContext listener = null;

    /**
     * These default to 16:9, which the six-argument constructor keeps. The render height is
     * parentWidth * aspectHeight / aspectWidth, so an aspectWidth of 0 throws ArithmeticException.
     */
    private int aspectWidth = 16;
    private int aspectHeight = 9;

    private RelativeLayout parentLayout = null;

    /**
     * Only the width sets the render view's size; the height is just logged and compared in
     * refreshRenderView2.
     */
    private int parentWidth;
    private int parentHeight;

    private String shotcutDir = null;
    private final String shotcutDirName = "shotcut";

    /**
     * Only stored and read back through its accessors; endShotcut resets it to false.
     */
    private boolean shotcutPending = false;

    /**
     * Size of each saved thumbnail, also written into its file name, e.g. 160x90.
     */
    private int thumbWidth = 160;
    private int thumbHeight = 90;

    /**
     * Color of blank frames, opaque black by default, read on the GL thread.
     */
    private float clearRed = 0.0f;
    private float clearGreen = 0.0f;
    private float clearBlue = 0.0f;
    private float clearAlpha = 1.0f;

    // #endregion

    private class GlRenderer implements GLSurfaceView.Renderer {

        private int viewWidth = 0;
        private int viewHeight = 0;

        /**
         * Volatile because callers set these on their own thread while onDrawFrame reads them on
         * the GL thread. blankOnly starts true, so frames stay blank until beginShotcut.
         */
        private volatile boolean recording = false;
        private volatile boolean blankOnly = true;
        private volatile boolean resizePending = false;
        private volatile boolean shotRequested = false;

        public int getViewHeight() {
            return viewHeight;
        }

        public void setBlankOnly(boolean blankOnly) {
            this.blankOnly = blankOnly;
        }

        public int getViewWidth() {
            return viewWidth;
        }

        public void setResizePending(boolean resizePending) {
            this.resizePending = resizePending;
        }

        public void setShotRequested(boolean shotRequested) {
            this.shotRequested = shotRequested;
        }

        public GlRenderer() {
            AppLog.write("GalreTecViewHelper", "Renderer Create");
        }

        public void setRecording(boolean recording) {
            this.recording = recording;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (this) {
                // glClearColor runs after glClear, so a new clear color first shows on the
                // following frame, and the very first blank frame uses the grey from
                // onSurfaceCreated.
                if (blankOnly) {
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
                } else {
                    // Set by onSurfaceChanged and by beginShotcut, but consumed only on non-blank
                    // frames, so a resize during blank frames reaches svi once drawing resumes.
                    if (resizePending) {
                        resizePending = false;

                        VideoNativeApi.svi(viewWidth, viewHeight);
                    }

                    if (recording) {
                        VideoNativeApi.svr();
                    }

                    // A request made while not recording is not cleared here, so it is served on
                    // the first frame after the next beginShotcut.
                    if (recording && shotRequested) {
                        shotRequested = false;

                        saveShotcut(gl);
                    }
                }
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            AppLog.write("GalreTecViewHelper", "onSurfaceChanged width " + width + "height " + height);

            // Kept for the next svi call and as the read-back size in saveShotcut.
            viewWidth = width;
            viewHeight = height;

            setResizePending(true);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            AppLog.write("GalreTecViewHelper", "onSurfaceCreated");

            gl.glClearColor(0.2f, 0.2f, 0.2f, 1.0f);
        }

    }

    public VideoViewHelper(Context context, DeviceContext listener, String saveDir,
            RelativeLayout parentLayout, int parentWidth, int parentHeight, int aspectWidth, int aspectHeight) {
        this.context = context;
        this.parentLayout = parentLayout;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;
        this.listener = listener;

        // Existing files in this directory are deleted on every construction. File.delete fails on
        // non-empty subdirectories, so those stay; a directory that can't be made has none.
        shotcutDir = saveDir + File.separator + shotcutDirName;

        File file = new File(shotcutDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        File[] old = file.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }

        setupView();
    }

    /**
     * Runs the same steps as the other constructor but leaves the aspect ratio at 16:9.
     */
    public VideoViewHelper(Context context, DeviceContext listener, String saveDir,
            RelativeLayout parentLayout, int parentWidth, int parentHeight) {
        this.context = context;
        this.parentLayout = parentLayout;
        this.parentWidth = parentWidth;
        this.parentHeight = parentHeight;
        this.listener = listener;

        shotcutDir = saveDir + File.separator + shotcutDirName;

        File file = new File(shotcutDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        File[] old = file.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }

        setupView();
    }

    public void onPause() {
    }

    private void setupView() {
        glView = new VideoGlView(context);
        parentLayout.addView(glView);

        int w = parentWidth;
        // Integer division truncates: a parentWidth of 1080 at 16:9 gives 1080 * 9 / 16 = 607. The
        // height is not limited to parentHeight.
        int h = w * aspectHeight / aspectWidth;

        AppLog.write("GalreTecViewHelper", "parentViewWidth:" + parentWidth + " parentViewHeight:"
                + parentHeight);

        AppLog.write("GalreTecViewHelper", "renderViewWidth:" + w + " renderViewHeight:" + h);

        // addView without params gave glView the RelativeLayout's default LayoutParams, which is
        // why this cast holds.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) glView
                .getLayoutParams();

        layout.width = w;
        layout.height = h;
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);

        glView.setLayoutParams(layout);

        glView.setZOrderOnTop(false);

        glView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            // Surface创建时被调用
            public void surfaceCreated(SurfaceHolder holder) {
                AppLog.write("GalreTecViewHelper", "Video display surface created");
            }

            @Override
            // Surface的大小发生改变时调用
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                AppLog.write("GalreTecViewHelper", " Video display surface is being changed. width "
                        + width
                        + "height " + height);
            }

            @Override
            // Surface销毁时被调用
            public void surfaceDestroyed(SurfaceHolder holder) {
                AppLog.write("GalreTecViewHelper", "Video display surface destroyed");
            }
        });

        renderer = new GlRenderer();

        // setRenderer must come before setRenderMode because GLSurfaceView starts its render
        // thread in setRenderer. Continuous mode keeps onDrawFrame running even on blank frames.
        glView.setRenderer(renderer);

        glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * The remove flag picks PNG when true and JPEG otherwise, and the quality of 100 matters only
     * for JPEG. If the file can't be opened, the error is printed and nothing is written.
     */
    private void saveBitmap(Bitmap b, String strFileName, boolean remove) {
        FileOutputStream fos = null;

        File file = new File(strFileName);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        if (file.exists()) {
            file.delete();
        }

        try {
            fos = new FileOutputStream(strFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (null != fos) {
            b.compress(remove ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);

            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveShotcut(GL10 gl) {
        AppLog.write("GalreTecViewHelper", "saveShotcut");

        int x = 0, y = 0;
        // Reads the whole view, at the size last given to onSurfaceChanged, from the lower-left
        // corner (0,0).
        int h = renderer.getViewHeight();
        int w = renderer.getViewWidth();

        AppLog.write("GalreTecViewHelper", "x = " + x + ";y = " + y + ";h = " + h + "; w = " + w);

        // Two buffers are needed because the flip writes each row to another index; a 1920x1080
        // view needs 2,073,600 ints in each.
        int bitmapBuffer[] = new int[w * h];
        int bitmapSource[] = new int[w * h];
        IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
        // swap red and blue for the ARGB bitmap and flip the rows vertically
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // Example: the int 0xFF332211 gives blue 0x33 and red 0x110000, masking keeps
                // 0xFF002200, and the pixel becomes 0xFF112233.
                int texturePixel = bitmapBuffer[i * w + j];
                int blue = (texturePixel >> 16) & 0xff;
                int red = (texturePixel << 16) & 0x00ff0000;
                int pixel = (texturePixel & 0xff00ff00) | red | blue;
                // GL rows start at the bottom, so row i goes to row h - i - 1: with h = 90, row 0
                // lands at row 89.
                bitmapSource[(h - i - 1) * w + j] = pixel;
            }

        }

        Bitmap bmp = Bitmap.createBitmap(bitmapSource, w, h, Bitmap.Config.ARGB_8888);

        // Scales and center-crops to thumbWidth x thumbHeight; OPTIONS_RECYCLE_INPUT recycles the
        // full-size bitmap, so only the thumbnail is used afterwards.
        bmp = ThumbnailUtils.extractThumbnail(bmp, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        // The millisecond timestamp keeps names apart between shots, e.g. <millis>_160x90.png.
        // Passing true to saveBitmap writes PNG to match the extension.
        String fileName = shotcutDir + File.separator + System.currentTimeMillis() + "_"
                + thumbWidth + "x" + thumbHeight + ".png";

        saveBitmap(bmp, fileName, true);

        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("type", 0xc009);
            dataJson.put("shotcut_path", fileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        listener.sendMessage(dataJson);
    }


    /**
     * Only sets a flag; the shot is taken on the GL thread during the next recording frame, not in
     * this call.
     */
    public void requestShotcut() {
        renderer.setShotRequested(true);
    }

    public int getAspectWidth() {
        return aspectWidth;
    }

    /**
     * The width stays parentWidth and the height is recomputed, so 4:3 with a parentWidth of 800
     * gives 600. The centering rule set in setupView is kept.
     */
    public void setAspectRatio(int aspectWidth, int aspectHeight) {
        if (glView == null) {
            return;
        }

        this.aspectWidth = aspectWidth;
        this.aspectHeight = aspectHeight;

        ViewGroup.LayoutParams layout = glView.getLayoutParams();
        layout.width = parentWidth;
        layout.height = layout.width * this.aspectHeight / this.aspectWidth;

        glView.setLayoutParams(layout);
    }

    /**
     * The next blank frame picks up the new color; the return value is always 0.
     */
    public int setClearColor(float r, float g, float b, float a) {
        this.clearRed = r;
        this.clearGreen = g;
        this.clearBlue = b;
        this.clearAlpha = a;

        return 0;
    }

    public int getAspectHeight() {
        return aspectHeight;
    }

    public void refreshRenderView2() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) parentLayout
                .getLayoutParams();

        // These are the parent's declared LayoutParams values, not its measured size; a parent that
        // matches or wraps (a negative value) gives its laid-out size.
        int w = layoutParams.width < 0 ? parentLayout.getWidth() : layoutParams.width;
        int h = layoutParams.height < 0 ? parentLayout.getHeight() : layoutParams.height;

        Log.e("GalreTecViewHelper", "refreshRenderView() " + parentWidth + "," + parentHeight + " --- " + w + "," + h);

        // Skips the layout update when nothing changed. Before the parent is laid out, getWidth
        // and getHeight return 0, which would give the view a size of 0.
        if (w != parentWidth || h != parentHeight) {
            parentWidth = w;
            parentHeight = h;

            ViewGroup.LayoutParams layout = glView.getLayoutParams();
            layout.width = parentWidth;
            layout.height = layout.width * this.aspectHeight / this.aspectWidth;

            glView.setLayoutParams(layout);
        }
    }

    /**
     * Stops the svr calls and returns to blank frames from the next onDrawFrame.
     */
    public void endShotcut() {
        renderer.setRecording(false);
        renderer.setBlankOnly(true);
        this.shotcutPending = false;
    }

    public void beginShotcut() {
        // Forcing resizePending makes the first recording frame pass the current view size to svi,
        // even with no resize since the last run.
        renderer.setResizePending(true);
        renderer.setRecording(true);
        renderer.setBlankOnly(false);
    }

    public void setShotcutPending(boolean shotcutPending) {
        this.shotcutPending = shotcutPending;
    }

    public void setThumbnailSize(int width, int height) {
        this.thumbWidth = width;
        this.thumbHeight = height;
    }

    public boolean isShotcutPending() {
        return shotcutPending;
    }
}
