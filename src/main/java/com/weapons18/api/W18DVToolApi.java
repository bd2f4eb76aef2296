package com.weapons18.api;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import app.ctrl.ControlManager;
import app.galretec.VideoViewHelper;
import app.thumbnail.ExtTool;
import app.tracelog.DbHelper;

import core.AppLog;
import core.DeviceContext;

import datapool.FileDataPool;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import util.SettingTool;

import video.VideoSource;

/**
 * What the screens call. It owns one DeviceContext from init on, and per connection creates and
 * joins the SDK's parts: the file pool, the thumbnail tool, the settings menu, the control link
 * and, when the preview asks, the preview view. Answers come as the context's broadcasts.
 */
public class W18DVToolApi {

    private static final String TAG = "W18DVToolApi";
    private static final long MENU_WAIT = 5000;

    private static DeviceContext ctx;
    private static ExtTool extTool;
    private static FileDataPool fileDataPool;
    private static SettingTool settingTool;
    private static ControlManager controlManager;
    private static DVCtrlApi dvCtrl;

    /** At app start: the context and the thumbnail tool, which works for phone files offline. */
    public static synchronized void init(Context context) {
        disConnectDevice();
        ctx = new DeviceContext(context, context.getFilesDir() + File.separator + "w18");
        extTool = new ExtTool(ctx);
    }

    /** Finds the camera and connects on a thread of its own: 8193 connected, 8194 failed. */
    public static void connectDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect();
                    ctx.sendMessage(8193);
                } catch (Exception e) {
                    AppLog.log(TAG, "connect failed: " + e);
                    ctx.setConnected(false);
                    ctx.sendMessage(8194);
                }
            }
        }, "W18Connect").start();
    }

    private static synchronized void connect() throws Exception {
        dvCtrl = null;
        JSONObject info = null;
        IOException failure = null;
        for (String base : new String[] {DeviceContext.BASE_V316, DeviceContext.BASE_V3}) {
            try {
                info = DeviceContext.request(DeviceContext.camUrl(base), "info");
                break;
            } catch (IOException e) {
                failure = e;
            }
        }
        if (info == null) {
            throw failure;
        }
        ctx.config.version = info.getString("version");
        ctx.config.productType = info.optString("product_type");
        ctx.config.dbMode = info.optString("db_mode");
        ctx.downloadMenu();

        fileDataPool = new FileDataPool(ctx);
        ctx.fileDataPool = fileDataPool;
        extTool = new ExtTool(ctx);
        settingTool = new SettingTool(ctx);
        if (!ctx.loadSettings(settingTool, MENU_WAIT)) {
            throw new IOException("the camera's menu did not load");
        }
        ctx.setConnected(true);
        ctx.updateStatus();
        dvCtrl = new DVCtrlApi(ctx, settingTool);
        controlManager = new ControlManager(ctx);
        controlManager.start();
    }

    public static boolean isDeviceConnected() {
        return ctx != null && ctx.isConnected();
    }

    /** Ends the connection and its control link. */
    public static void disConnectDevice() {
        if (ctx != null) {
            ctx.setConnected(false);
            extTool.clearQueue();
        }
    }

    /**
     * The camera of the last connection, null while none is made; after a disconnect it still
     * answers from its last status, for the screens' messages still on their way.
     */
    public static DVCtrlApi getDVCtrl() {
        return dvCtrl;
    }

    /** Asks the camera's status once: 53000. */
    public static void updateDevStatus() {
        ctx.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ctx.updateStatus();
                } catch (IOException e) {
                    AppLog.log(TAG, "status failed: " + e);
                }
            }
        });
    }

    /** The menu's settings, each with tag, name, type and values. */
    public static JSONArray getSettings() {
        return settingTool != null ? settingTool.getSettings() : null;
    }

    /** Downloads the card's file list again, after the commands sent before: 52995 or 52996. */
    public static void refreshFileData() {
        if (fileDataPool == null) {
            ctx.onDbDownloadFailed();
            return;
        }
        ctx.post(new Runnable() {
            @Override
            public void run() {
                fileDataPool.reset();
            }
        });
    }

    /** -1 before the file list is there. */
    public static int getAllFileCount() {
        return fileDataPool != null ? fileDataPool.count() : -1;
    }

    /** count files from start, newest first. */
    public static JSONArray getFilesOrderByTimeIndexAndLength(int start, int count) {
        JSONArray files = fileDataPool != null ? fileDataPool.loadRange(start, count) : null;
        return files != null ? files : new JSONArray();
    }

    /** Deletes a card file, named by its device path or its name. */
    public static int deleteDevFile(final String pathOrName) {
        ctx.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ctx.command("delete", "path", pathOrName);
                } catch (IOException e) {
                    AppLog.log(TAG, "delete failed: " + e);
                }
            }
        });
        return 0;
    }

    /** A file's size and 200x200 thumbnail: 52999. */
    public static void getFileExtInfos(String name, String url, String thumbUrl, String secUrl) {
        extTool.enqueueThumb(name, url, thumbUrl, secUrl);
    }

    /** A file's size and thumbnail at width x height: 52999. */
    public static void getFileExtInfos(int width, int height, String name, String url, String thumbUrl, String secUrl) {
        extTool.enqueueEntry(width, height, name, url, thumbUrl, secUrl);
    }

    /** Drops the thumbnails not yet begun. */
    public static void stopGetThumbs() {
        extTool.clearQueue();
    }

    /** Downloads a camera file into dir, reporting to listener. */
    public static void downloadFile(String name, String url, String dir, W18DLToolCallbackListener listener) {
        ctx.downloadTool.setListener(listener);
        ctx.downloadTool.download(new DbHelper(name, url, dir));
    }

    public static void cancelDownload(String name) {
        extTool.cancelDownload(name);
    }

    /** Puts the preview's view into parent, at the ratio of the camera's mode. */
    public static void initVideoView(Activity activity, RelativeLayout parent, int width, int height) {
        boolean record = dvCtrl == null || dvCtrl.getCurMode() < 4;
        ctx.videoView = new VideoViewHelper(activity, ctx, ctx.workDir, parent, width, height,
                record ? 16 : 4, record ? 9 : 3);
    }

    /** The size of the snapshot taken when recording or a photo starts. */
    public static void setShotCutSize(int width, int height) {
        ctx.videoView.setThumbnailSize(width, height);
    }

    /** 16 for a record mode's 16:9, 4 for a capture mode's 4:3. */
    public static int getRenderViewRatioWidth() {
        return ctx.videoView != null ? ctx.videoView.getAspectWidth() : 16;
    }

    /** Fits the view to its parent's new size. */
    public static void refreshRenderView() {
        if (ctx.videoView != null) {
            ctx.videoView.refreshRenderView2();
        }
    }

    /** Starts the camera's live picture: 53266 when the view is up. */
    public static void startVideoStream() {
        if (controlManager == null || !isDeviceConnected()) {
            return;
        }
        controlManager.setSource(VideoSource.LIVE);
        if (ctx.videoView != null) {
            ctx.videoView.beginShotcut();
            ctx.sendMessage(53266);
        }
    }

    public static void stopVideoStream() {
        if (controlManager == null || !isDeviceConnected()) {
            return;
        }
        controlManager.setSource(VideoSource.NONE);
        if (ctx.videoView != null) {
            ctx.videoView.endShotcut();
        }
    }
}
