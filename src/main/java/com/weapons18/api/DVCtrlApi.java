package com.weapons18.api;

import core.AppLog;
import core.DeviceContext;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import util.SettingTool;

/**
 * The connected camera: its state from the last status, and its commands. Getters never wait;
 * commands are sent on the SDK's worker thread, followed by a fresh status (53000).
 */
public class DVCtrlApi {

    private static final String TAG = "DVCtrlApi";
    /** Below this many free bytes the card counts as full. */
    private static final long MIN_FREE = 1024 * 1024;

    private static final String TAG_RECORD_LOOP = "video_time_length";
    private static final String TAG_RECORD_LAPSE = "video_delayp";
    private static final String TAG_CAPTURE_AUTO = "Automatically_take_pictures";
    private static final String TAG_CAPTURE_MOTION = "Motion_pictures";
    private static final String TAG_CAPTURE_TIMER = "Time_take_photos";

    private final DeviceContext ctx;
    private final SettingTool settings;
    private volatile int battery = -2;

    DVCtrlApi(DeviceContext ctx, SettingTool settings) {
        this.ctx = ctx;
        this.settings = settings;
    }

    private JSONObject status() {
        JSONObject status = ctx.status;
        return status != null ? status : new JSONObject();
    }

    public int getCurMode() {
        return status().optInt("mode");
    }

    /** The record mode (0-3) that the mode toggle goes back to. */
    public int getCurModeRecord() {
        return status().optInt("mode_record");
    }

    /** The capture mode (4-7) that the mode toggle goes back to. */
    public int getCurModeCapture() {
        return status().optInt("mode_capture", 4);
    }

    public boolean isRecording() {
        return status().optBoolean("recording");
    }

    public boolean isCapturing() {
        return status().optBoolean("capturing");
    }

    /** Seconds recorded so far. */
    public int getRecordingTime() {
        return status().optInt("record_time");
    }

    /** Seconds of the running capture. */
    public int getCaptureTime() {
        return status().optInt("capture_time");
    }

    /** Bytes; 0 when there is no card. */
    public long getTFCardSizeTotal() {
        return status().optLong("tf_total");
    }

    public long getTFCardSizeLeft() {
        return status().optLong("tf_left");
    }

    /** -2 no battery known, -1 charging, else percent; reqBatteryInfo asks again. */
    public int getBatteryInfo() {
        return battery;
    }

    /** Sends a command, then asks the status again. */
    private void send(final String op, final String... params) {
        ctx.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject ans = ctx.command(op, params);
                    AppLog.log(TAG, op + " -> " + ans);
                    if ("launch".equals(op) && ans.optInt("rtn", -1) == 0 && ctx.videoView != null) {
                        ctx.videoView.requestShotcut();
                    }
                    ctx.updateStatus();
                } catch (IOException e) {
                    AppLog.log(TAG, op + " failed: " + e);
                }
            }
        });
    }

    public int changeMode(int mode) {
        send("mode", "value", String.valueOf(mode));
        return 0;
    }

    /**
     * Starts recording (modes 0-3) or takes a photo or starts a capture (4-7): -11 while the
     * camera is busy, -13 with no card, -14 with a full card, else 0.
     */
    public int launch() {
        if (isRecording() || isCapturing()) {
            return -11;
        }
        if (getTFCardSizeTotal() <= 0) {
            return -13;
        }
        if (getTFCardSizeLeft() < MIN_FREE) {
            return -14;
        }
        send("launch");
        return 0;
    }

    /** Stops recording or the capture. */
    public int abort() {
        send("abort");
        return 0;
    }

    /** Asks the battery level; its answer comes as 49164. */
    public int reqBatteryInfo() {
        ctx.post(new Runnable() {
            @Override
            public void run() {
                try {
                    battery = ctx.command("battery").getInt("battery");
                    ctx.sendMessage(49164);
                } catch (IOException | JSONException e) {
                    AppLog.log(TAG, "battery failed: " + e);
                }
            }
        });
        return 0;
    }

    /** A menu setting: tag, name, type and values. */
    public JSONObject getInfo(String tag) {
        return settings.getSetting(tag);
    }

    /** The index of the setting's chosen value. */
    public int getValue(String tag) {
        JSONObject values = status().optJSONObject("values");
        return values != null ? values.optInt(tag) : 0;
    }

    /** The text of the setting's chosen value, or null. */
    public String getStr(String tag) {
        return getInfo(tag) != null ? settings.getSettingValue(tag, getValue(tag)) : null;
    }

    public int setValue(String tag, int index) {
        send("set", "tag", tag, "value", String.valueOf(index));
        return 0;
    }

    private static String resolutionTag(int mode) {
        if (mode == 1) return "video_slowp";
        return mode < 4 ? "video_resolution" : "photo_resolution";
    }

    public JSONObject getModeResolutionInfo(int mode) {
        return getInfo(resolutionTag(mode));
    }

    public int getModeResolutionValue(int mode) {
        return getValue(resolutionTag(mode));
    }

    public String getModeResolutionStr(int mode) {
        return getStr(resolutionTag(mode));
    }

    public int setModeResolutionValue(int mode, int index) {
        return setValue(resolutionTag(mode), index);
    }

    public JSONObject getRecordLoopTimeInfo() {
        return getInfo(TAG_RECORD_LOOP);
    }

    public int getRecordLoopTimeValue() {
        return getValue(TAG_RECORD_LOOP);
    }

    public String getRecordLoopTimeStr() {
        return getStr(TAG_RECORD_LOOP);
    }

    public int setRecordLoopTimeValue(int index) {
        return setValue(TAG_RECORD_LOOP, index);
    }

    public JSONObject getRecordLapseTimeInfo() {
        return getInfo(TAG_RECORD_LAPSE);
    }

    public int getRecordLapseTimeValue() {
        return getValue(TAG_RECORD_LAPSE);
    }

    public String getRecordLapseTimeStr() {
        return getStr(TAG_RECORD_LAPSE);
    }

    public int setRecordLapseTimeValue(int index) {
        return setValue(TAG_RECORD_LAPSE, index);
    }

    public JSONObject getCaptureAutoTimeInfo() {
        return getInfo(TAG_CAPTURE_AUTO);
    }

    public int getCaptureAutoTimeValue() {
        return getValue(TAG_CAPTURE_AUTO);
    }

    public String getCaptureAutoTimeStr() {
        return getStr(TAG_CAPTURE_AUTO);
    }

    public int setCaptureAutoTimeValue(int index) {
        return setValue(TAG_CAPTURE_AUTO, index);
    }

    public JSONObject getCaptureMotionTimeInfo() {
        return getInfo(TAG_CAPTURE_MOTION);
    }

    public int getCaptureMotionTimeValue() {
        return getValue(TAG_CAPTURE_MOTION);
    }

    public String getCaptureMotionTimeStr() {
        return getStr(TAG_CAPTURE_MOTION);
    }

    public int setCaptureMotionTimeValue(int index) {
        return setValue(TAG_CAPTURE_MOTION, index);
    }

    public JSONObject getCaptureTimerTimeInfo() {
        return getInfo(TAG_CAPTURE_TIMER);
    }

    public int getCaptureTimerTimeValue() {
        return getValue(TAG_CAPTURE_TIMER);
    }

    public String getCaptureTimerTimeStr() {
        return getStr(TAG_CAPTURE_TIMER);
    }

    public int setCaptureTimerTimeValue(int index) {
        return setValue(TAG_CAPTURE_TIMER, index);
    }
}
