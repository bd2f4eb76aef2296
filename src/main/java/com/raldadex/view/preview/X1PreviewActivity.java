/*
 * Shows the live video preview of a connected camera device and lets the user start or stop
 * recording or capture, switch between record and capture modes, set resolution and time
 * parameters, open the file and settings screens, and flip between portrait and landscape layouts.
 * Device events arrive as "W18RTNMSG" broadcasts whose JSON "type" the receiver turns into
 * messages for gHandler, which does most of the UI refreshing, stream starting and teardown on the
 * main thread. Device state is read again from W18DVToolApi.getDVCtrl() on each refresh instead of
 * being kept here. onCreate builds the views and schedules the first stream start. onStart
 * registers the receiver and starts battery polling, and onStop stops both and arms a 30-second
 * timeout that disconnects the device, after which onResume finishes the activity.
 */
package com.raldadex.view.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dv2.MyBaseActivity;
import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.util.GlobalParams;
import com.dv2.util.ToastUtil;
import com.dv2.widget.LoadingDialog;
import com.dv2.widget.ModeSelectDialog;
import com.dv2.widget.SetPageParamSelectDialog;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.file.XPFile2Activity;
import com.raldadex.view.setting.X1SettingActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click itself: onClick tells the buttons apart by view id, and the mode buttons
 * also by their integer tag.
 */
public class X1PreviewActivity extends MyBaseActivity implements View.OnClickListener {
    private final String TAG = "X1PreviewActivity";
    private RelativeLayout bgPortrait;
    private RelativeLayout bgLanscape;
    private RelativeLayout viewTop;
    private Button btn_back;
    private Button btn_set_resolution;
    private Button btn_goset;
    private Button btn_settime_lan;
    private Button btn_set_resolution_lan;
    private Button btn_settime_icon_lan;
    private ImageView iv_battery;
    private ImageView iv_battery_lan;
    private LinearLayout viewCtrl;
    private TextView tv_count_time;
    private ImageView iv_rec_icon;
    private LinearLayout bg_rec_cnt;
    private TextView tv_mode_lan;
    private TextView tv_count_time_lan;
    private ImageView iv_rec_icon_lan;
    private Button btn_set_videomode_lan;
    private Button btn_set_capturemode_lan;
    private TextView tv_storage;
    private TextView tv_storage_lan;
    private ImageView btn_gofile;
    private Button btn_start;
    private Button btn_start_lan;
    private RelativeLayout.LayoutParams portraitParams;
    private ArrayList<Button> aryModeBtns;
    private Button btn_mode_change;
    private Button btn_chg_porlan;
    private Button btn_chg_porlan_lan;
    private RelativeLayout rl_lan_bg_options;

    private RelativeLayout viewMid;
    private RelativeLayout parentView;
    /**
     * Portrait size of the preview container, with height = width * 9 / 16. It is kept in fields
     * because initVideoView receives it.
     */
    private int previewBgPorWidth = 0;
    private int previewBgPorHeight = 0;
    private LinearLayout viewMidLoading;
    private ImageView midLoadingImg;
    private RelativeLayout viewUpPreview;

    private Animation loadingAnimation;

    /**
     * Set only when MSG_BACKGROUND_OUT runs, after 30 s in the background. From then on onStart
     * neither registers the receiver nor restarts the stream, and onResume finishes the activity.
     */
    private boolean isBackgroundOut = false;
    /**
     * Becomes true on the first MSG_VIDEO_STREAM_SHOW. Until then onStart does not restart the
     * stream, because the first start comes from the delayed MSG_START_VIDEO_STREAM that initView
     * posts.
     */
    private boolean isInitVideoViewSucc = false;
    /**
     * Counts back presses inside the 3-second window that MSG_CLEAR_CLICKBACK closes. A count of 2
     * exits.
     */
    private int gCntClickBack = 0;

    private BroadcastReceiver gBroadcastReceiver;

    /**
     * Message codes for gHandler. Each one must stay distinct, since the handler dispatches on
     * msg.what alone and removeMessages/hasMessages cancel by code.
     */
    private final int MSG_START_VIDEO_STREAM = 0xa001;
    private final int MSG_VIDEO_STREAM_SHOW = 0xa002;
    private final int MSG_REFRESH_VIEW = 0xa003;
    private final int MSG_LOADING_SHOW = 0xa004;
    private final int MSG_LOADING_DISMISS = 0xa005;
    private final int MSG_SHOTCUT_RTN = 0xa006;
    private final int MSG_DEV_LOST = 0xa007;
    private final int MSG_UPDATE_TFCARD_INFO = 0xa008;
    private final int MSG_CLEAR_CLICKBACK = 0xa009;
    private final int MSG_KILL_PROCESS = 0xa00a;
    private final int MSG_REFRESH_BATTERY_INFO = 0xa00b;
    private final int MSG_REFRESH_BATTERY_INFO_RESP = 0xa00c;
    private final int MSG_CHANGE_ORIENTATION = 0xa00d;
    private final int MSG_BACKGROUND_OUT = 0xa00e;
    private final int MSG_SHOW_PARENTVIEW = 0xa00f;
    private final int MSG_HIDE_PARENTVIEW = 0xa010;

    /**
     * Battery poll interval in milliseconds, so one request every 10 s.
     */
    private final static int REFRESH_BATTERY_INFO_FREQ = 10000;

    private final int MSG_ORIENTCHANGE = 0xa011;

    /**
     * Bound to the main looper, so every branch may touch views. It also lets the code queue steps
     * with a delay and cancel them by code. Returning false only means Handler.handleMessage also
     * runs, and it is not overridden here.
     */
    private final Handler gHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == MSG_ORIENTCHANGE) {
                handleOrientChange();
            }
            else if(msg.what == MSG_HIDE_PARENTVIEW) {
                // Hides the preview container and stops the spinner. The container comes back
                // through MSG_SHOW_PARENTVIEW, which refreshCountTime posts 200 ms after it finds
                // the container gone.
                parentView.setVisibility(View.GONE);
                if(loadingAnimation != null) loadingAnimation.cancel();
            }
            else if(msg.what == MSG_SHOW_PARENTVIEW) {
                parentView.setVisibility(View.VISIBLE);
                if(loadingAnimation == null) {
                    loadingAnimation = AnimationUtils.loadAnimation(X1PreviewActivity.this, R.anim.loading_animation);
                }
                midLoadingImg.startAnimation(loadingAnimation);
            }
            else if(msg.what == MSG_BACKGROUND_OUT) {
                // Posted by onStop with a 30 s delay and removed by onResume and onDestroy, so it
                // only runs when the screen stayed in the background that long. Example: leave at
                // t=0 and return at t=10 s, and the message is cancelled; stay away 31 s, and the
                // device is disconnected.
                W18DVToolApi.stopVideoStream();
                W18DVToolApi.disConnectDevice();

                isBackgroundOut = true;
            }
            else if(msg.what == MSG_CHANGE_ORIENTATION) {
            }
            else if(msg.what == MSG_REFRESH_BATTERY_INFO) {//请求设备获取电量信息
                // Self-rescheduling poll. Each run requests battery data and queues the next run
                // 10 s later, for as long as getDVCtrl() is non-null. onStop ends the chain by
                // removing the message. When the request returns -2, the icons are refreshed at
                // once instead of only after the battery broadcast.
                if (W18DVToolApi.getDVCtrl() != null) {
                    int rtn = W18DVToolApi.getDVCtrl().reqBatteryInfo();
                    if(rtn == -2) {
                        refreshBatteryInfo();
                    }
                    gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
                }
            }
            else if(msg.what == MSG_REFRESH_BATTERY_INFO_RESP) {//刷新电池信息UI
                refreshBatteryInfo();
            }
            else if(msg.what == MSG_KILL_PROCESS) {
                // Only finishes this activity. It is posted 500 ms after device loss and 1 s after
                // a double back press.
                finish();
            }
            else if(msg.what == MSG_CLEAR_CLICKBACK) {
                gCntClickBack = 0;
            }
            else if(msg.what == MSG_UPDATE_TFCARD_INFO) {//更新内存卡信息
                // A total card size of zero or below is treated as no card present; anything else
                // counts as a card inserted. The file data is refreshed in both cases.
                long tfTotal = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
                if(tfTotal <= 0) {//未检测到内存卡
                    ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.tfcard_pluginout));
                }
                else {//检测到内存卡插入
                    ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.tfcard_pluginin));
                }

                W18DVToolApi.refreshFileData();
            }
            else if(msg.what == MSG_DEV_LOST) {//设备连接断开
                // Unregistering the receiver first stops further device broadcasts from queueing
                // refreshes. Then every open dialog is closed, and finish is delayed 500 ms
                // through MSG_KILL_PROCESS.
                ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.device_lost));

                unregisterBroadcastReceiver();

                dismissLoadingDialog();
                dismissModeSetDialog();
                dismissModeSetDialog();
                dismissSetResolutionDialog();

                gHandler.sendEmptyMessageDelayed(MSG_KILL_PROCESS, 500);
            }
            else if(msg.what == MSG_SHOTCUT_RTN) {//快照回视
                // The receiver puts the snapshot file path in msg.obj.
                String shotCutPath = (String) msg.obj;
                respShotcutReturn(shotCutPath);
            }
            else if(msg.what == MSG_LOADING_SHOW) {
                showLoadingDialog();
            }
            else if(msg.what == MSG_LOADING_DISMISS) {
                dismissLoadingDialog();
            }
            else if(msg.what == MSG_START_VIDEO_STREAM) {
                W18DVToolApi.startVideoStream();
            }
            else if(msg.what == MSG_VIDEO_STREAM_SHOW) {
                // Marks the video view as up, so later onStart calls restart the stream. It then
                // asks the device for its status; the view is redrawn when a type 53000 broadcast
                // arrives.
                isInitVideoViewSucc = true;
                updateStatus();
            }
            else if(msg.what == MSG_REFRESH_VIEW) {
                refreshView();
            }
            return false;
        }
    });
    /**
     * Records which layout handleOrientChange last applied.
     */
    private boolean isPortrait = true;
    /**
     * The single loading dialog. showLoadingDialog replaces any existing one, and because it is
     * not cancelable it closes only through dismissLoadingDialog (refreshView,
     * MSG_LOADING_DISMISS, device loss).
     */
    LoadingDialog dialog;

    ModeSelectDialog gModeSelectDialog;
    /**
     * Shared by the resolution dialog and the time-parameter dialog, so only one of them is
     * tracked at a time.
     */
    SetPageParamSelectDialog gParamSelectDialog;

    /**
     * initView must run after setContentView, because it looks up views in that layout and starts
     * the stream setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLog.d(TAG);
        setContentView(R.layout.activity_x1_preview);
        initView();
    }

    @Override
    protected void onResume() {
        GLog.d(TAG);
        super.onResume();

        // Returning within 30 s cancels the pending disconnect. If it has already run, the device
        // is gone, so the user is told and the screen closes.
        gHandler.removeMessages(MSG_BACKGROUND_OUT);

        if(isBackgroundOut){
            ToastUtil.showToast(this, getResources().getString(R.string.device_lost));
            finish();
        }
    }

    @Override
    protected void onStart() {
        GLog.d(TAG);
        super.onStart();
        // After the background timeout the receiver and stream are skipped, because onResume is
        // about to finish the activity.
        if(!isBackgroundOut) {
            registerBroadcastReceiver();
            if(isInitVideoViewSucc) {
                showLoadingDialog();
                W18DVToolApi.startVideoStream();
            }
        }

        // Pending battery messages are cleared before polling restarts. Otherwise every stop/start
        // cycle would add a second 10-second chain.
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);
        // Each visible period polls the battery afresh.
        if(!isBackgroundOut && W18DVToolApi.getDVCtrl() != null) {
            startRefreshBatteryInfo();
        }
    }

    @Override
    protected void onStop() {
        GLog.d(TAG);
        super.onStop();

        // Leaving the screen stops the stream, the receiver and the battery poll. The 30 s
        // disconnect timer is armed only once: after MSG_BACKGROUND_OUT has run, the flag stays
        // set.
        W18DVToolApi.stopVideoStream();
        unregisterBroadcastReceiver();

        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);

        if(!isBackgroundOut){
            GLog.d(TAG, "onStop() enterbackground out count time~~~");
            gHandler.sendEmptyMessageDelayed(MSG_BACKGROUND_OUT, 30*1000);
        }
    }

    @Override
    protected void onDestroy() {
        GLog.d(TAG);
        super.onDestroy();

        // Removes the disconnect timer so it cannot fire after the activity is gone. This matters
        // when onStop armed it just before a finish() that leads to the file or settings screen.
        gHandler.removeMessages(MSG_BACKGROUND_OUT);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to clickBack and does not pass through super.onKeyDown. Closing the
        // screen therefore depends on a second press within 3 s.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds all views, sizes the preview areas from GlobalParams.WIDTH_PORTRAIT, hands the preview
     * container to W18DVToolApi, then shows the loading dialog and queues the preview hide at 100
     * ms and the stream start at 300 ms.
     */
    private void initView(){
        GLog.d(TAG);
        bgPortrait = findViewById(R.id.bgPortrait);
        bgLanscape = findViewById(R.id.bgLanscape);

        viewTop = findViewById(R.id.top);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_goset = findViewById(R.id.btn_goset);
        btn_goset.setOnClickListener(this);

        btn_set_resolution = findViewById(R.id.btn_set_resolution);
        btn_set_resolution.setOnClickListener(this);
        btn_set_resolution_lan = findViewById(R.id.btn_set_resolution_lan);
        btn_set_resolution_lan.setOnClickListener(this);

        // The time buttons and battery icons start hidden. refreshViewTop and refreshBatteryInfo
        // show them once device state is known.
        btn_settime_icon_lan = findViewById(R.id.btn_settime_icon_lan);
        btn_settime_icon_lan.setVisibility(View.GONE);
        btn_settime_lan = findViewById(R.id.btn_settime_lan);
        btn_settime_lan.setOnClickListener(this);
        btn_settime_lan.setVisibility(View.GONE);
        iv_battery = findViewById(R.id.battery);
        iv_battery.setVisibility(View.GONE);
        iv_battery_lan = findViewById(R.id.battery_lan);
        iv_battery_lan.setVisibility(View.GONE);

        viewCtrl = findViewById(R.id.viewCtrl);
        btn_gofile = findViewById(R.id.btn_gofile);
        btn_gofile.setOnClickListener(this);
        btn_set_videomode_lan = findViewById(R.id.btn_set_videomode_lan);
        btn_set_videomode_lan.setOnClickListener(this);
        btn_set_capturemode_lan = findViewById(R.id.btn_set_capturemode_lan);
        btn_set_capturemode_lan.setOnClickListener(this);
        bg_rec_cnt = findViewById(R.id.bg_rec_cnt);
        bg_rec_cnt.setVisibility(View.GONE);
        iv_rec_icon = findViewById(R.id.iv_rec_icon);
        iv_rec_icon_lan = findViewById(R.id.iv_rec_icon_lan);
        iv_rec_icon.setVisibility(View.GONE);
        // The landscape recording dot starts on its clear drawable. refreshCountTime switches it
        // while recording.
        iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_recording_icon_clear));
        tv_count_time = findViewById(R.id.tv_count_time);
        tv_count_time.setText("");
        tv_count_time.setVisibility(View.VISIBLE);
        tv_count_time_lan = findViewById(R.id.tv_count_time_lan);
        tv_count_time_lan.setText("");
        tv_count_time_lan.setVisibility(View.VISIBLE);
        tv_mode_lan = findViewById(R.id.tv_mode_lan);
        btn_start = findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        btn_start_lan = findViewById(R.id.btn_start_lan);
        btn_start_lan.setOnClickListener(this);
        btn_mode_change = findViewById(R.id.btn_mode_change);
        btn_mode_change.setOnClickListener(this);
        btn_chg_porlan = findViewById(R.id.btn_chg_porlan);
        btn_chg_porlan.setOnClickListener(this);
        btn_chg_porlan_lan = findViewById(R.id.btn_chg_porlan_lan);
        btn_chg_porlan_lan.setOnClickListener(this);
        tv_storage = findViewById(R.id.storage);
        tv_storage_lan = findViewById(R.id.storage_lan);

        // The eight mode buttons go into one list. Each button's tag must parse as an int mode,
        // because refreshViewCtrlView and onClickBtnMode call Integer.parseInt on it.
        aryModeBtns = new ArrayList<>();
        Button btn_mode_0 = findViewById(R.id.btn_mode_0);
        btn_mode_0.setOnClickListener(this);
        aryModeBtns.add(btn_mode_0);
        Button btn_mode_1 = findViewById(R.id.btn_mode_1);
        btn_mode_1.setOnClickListener(this);
        aryModeBtns.add(btn_mode_1);
        Button btn_mode_2 = findViewById(R.id.btn_mode_2);
        btn_mode_2.setOnClickListener(this);
        aryModeBtns.add(btn_mode_2);
        Button btn_mode_3 = findViewById(R.id.btn_mode_3);
        btn_mode_3.setOnClickListener(this);
        aryModeBtns.add(btn_mode_3);
        Button btn_mode_4 = findViewById(R.id.btn_mode_4);
        btn_mode_4.setOnClickListener(this);
        aryModeBtns.add(btn_mode_4);
        Button btn_mode_5 = findViewById(R.id.btn_mode_5);
        btn_mode_5.setOnClickListener(this);
        aryModeBtns.add(btn_mode_5);
        Button btn_mode_6 = findViewById(R.id.btn_mode_6);
        btn_mode_6.setOnClickListener(this);
        aryModeBtns.add(btn_mode_6);
        Button btn_mode_7 = findViewById(R.id.btn_mode_7);
        btn_mode_7.setOnClickListener(this);
        aryModeBtns.add(btn_mode_7);

        //height = width * 3 / 4
        viewMid = findViewById(R.id.viewMid);
        // 4:3 middle area. For example, a width of 1080 gives 1080 * 3 / 4 = 810. The integer
        // division drops any fraction.
        int width_mid = GlobalParams.WIDTH_PORTRAIT;
        int height_mid = width_mid * 3 / 4;
        RelativeLayout.LayoutParams rl_mid_params = (RelativeLayout.LayoutParams) viewMid.getLayoutParams();
        rl_mid_params.width = width_mid;
        rl_mid_params.height = height_mid;
        viewMid.setLayoutParams(rl_mid_params);

        //height = width * 9 / 16
        viewMidLoading = findViewById(R.id.viewMidLoading);
        // 16:9 loading area. With width 1080, 1080 * 9 / 16 = 607.5, which truncates to 607.
        int width_MidLoading = GlobalParams.WIDTH_PORTRAIT;
        int height_MidLoading = width_MidLoading * 9 / 16;
        RelativeLayout.LayoutParams rl_mid_loading_params = (RelativeLayout.LayoutParams) viewMidLoading.getLayoutParams();
        rl_mid_loading_params.width = width_MidLoading;
        rl_mid_loading_params.height = height_MidLoading;
        viewMidLoading.setLayoutParams(rl_mid_loading_params);
        midLoadingImg = findViewById(R.id.viewMidLoading_loading_img);
        if(loadingAnimation == null) {
            loadingAnimation = AnimationUtils.loadAnimation(X1PreviewActivity.this, R.anim.loading_animation);
        }
        // The spinner runs from the start. MSG_HIDE_PARENTVIEW cancels it and MSG_SHOW_PARENTVIEW
        // restarts it.
        midLoadingImg.startAnimation(loadingAnimation);

        //height = width * 9 / 16
        parentView = findViewById(R.id.previewbg);
        // Tapping the preview toggles the landscape option overlay (see onClick).
        parentView.setOnClickListener(this);
        previewBgPorWidth = GlobalParams.WIDTH_PORTRAIT;
        previewBgPorHeight = previewBgPorWidth * 9 / 16;
        portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
        portraitParams.width = previewBgPorWidth;
        portraitParams.height = previewBgPorHeight;
        parentView.setLayoutParams(portraitParams);

        //height = width * 9 / 16
        viewUpPreview = findViewById(R.id.viewUpPreview);
        int width_UpPreview = GlobalParams.WIDTH_PORTRAIT;
        int height_UpPreview = width_UpPreview * 9 / 16;
        RelativeLayout.LayoutParams rl_up_view_params = (RelativeLayout.LayoutParams) viewUpPreview.getLayoutParams();
        rl_up_view_params.width = width_UpPreview;
        rl_up_view_params.height = height_UpPreview;
        viewUpPreview.setLayoutParams(rl_up_view_params);

        rl_lan_bg_options = findViewById(R.id.rl_lan_bg_options);

        // The video view is created inside parentView at the portrait preview size, with 100 x 100
        // snapshot thumbnails. The delays set the order: the preview is hidden at 100 ms, before
        // the stream is started at 300 ms.
        W18DVToolApi.initVideoView(this, parentView, previewBgPorWidth, previewBgPorHeight);
        W18DVToolApi.setShotCutSize(100, 100);
        showLoadingDialog();
        gHandler.sendEmptyMessageDelayed(MSG_HIDE_PARENTVIEW, 100);
        gHandler.sendEmptyMessageDelayed(MSG_START_VIDEO_STREAM, 300);
    }

    private void updateStatus(){
        GLog.d(TAG);
        // The device's answer is expected as a type 53000 broadcast, which leads to refreshView.
        W18DVToolApi.updateDevStatus();
    }

    /**
     * Redraws everything from current device state after a status broadcast. Because it ends by
     * closing the loading dialog, any dialog shown after a command stays up until the next status
     * broadcast.
     */
    private void refreshView(){
        GLog.d(TAG);
        refreshViewTop();
        refreshViewCtrlView();
        refreshCountTime();
        refreshStorage();
        dismissLoadingDialog();
    }

    private void refreshViewTop(){
        // A null resolution string becomes empty text on both resolution buttons.
        int curModeTop = W18DVToolApi.getDVCtrl().getCurMode();
        String curModeResolution = W18DVToolApi.getDVCtrl().getModeResolutionStr(curModeTop);
        btn_set_resolution.setText(curModeResolution != null ? curModeResolution : "");
        btn_set_resolution_lan.setText(curModeResolution != null ? curModeResolution : "");

        // Modes 0, 1 and 4 have no time parameter, so both time buttons are hidden. Modes 2, 3, 5,
        // 6 and 7 show them with the text of the parameter that showSetParamsDialog sets.
        btn_settime_icon_lan.setVisibility(View.VISIBLE);
        btn_settime_lan.setVisibility(View.VISIBLE);
        // Both time buttons are made visible just before this switch. The switch then hides them
        // or sets their text, so each refresh leaves them in a state that matches the current
        // mode.
        switch(curModeTop){
            case 0:
            case 1:
            case 4:
                btn_settime_icon_lan.setVisibility(View.GONE);
                btn_settime_lan.setVisibility(View.GONE);
                break;

            case 2:
                btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getRecordLoopTimeStr());
                break;

            case 3:
                btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getRecordLapseTimeStr());
                break;

            case 5:
                btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureAutoTimeStr());
                break;

            case 6:
                btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureMotionTimeStr());
                break;

            case 7:
                btn_settime_lan.setText(W18DVToolApi.getDVCtrl().getCaptureTimerTimeStr());
                break;

            default:
                break;
        }
    }

    /**
     * Modes below 4 are record modes and modes 4 and up are capture modes. The start and
     * mode-change buttons swap icons to match the group. tv_mode_lan names the exact mode: 0
     * normal, 1 slow, 2 loop and any other record mode fast; 4 normal, 5 auto, 6 motion and any
     * other capture mode timer.
     */
    private void refreshViewCtrlView(){
        int curModeCtrl = W18DVToolApi.getDVCtrl().getCurMode();
        if(curModeCtrl < 4){//录像模式
            btn_start.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            btn_mode_change.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));

            if(W18DVToolApi.getDVCtrl().isRecording()) {
                btn_start_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            }
            else {
                btn_start_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            }

            if(curModeCtrl == 0){
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_normal));
            }
            else if(curModeCtrl == 1){
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_slow));
            }
            else if(curModeCtrl == 2){
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_loop));
            }
            else{
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
                tv_mode_lan.setText(getResources().getString(R.string.record_fast));
            }

            // In record mode the capture button follows the remembered capture mode. The capture
            // branch below does the reverse.
            int curModeCpt = W18DVToolApi.getDVCtrl().getCurModeCapture();
            // getCurModeCapture is read even while a record mode is current. It holds the capture
            // mode that onClickBtnModeChange would switch to.
            if(curModeCpt == 4){
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
            }
            else if(curModeCpt == 5){
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
            }
            else if(curModeCpt == 6){
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
            }
            else{
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
            }
        }
        else{//拍摄模式
            btn_start.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
            btn_start_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
            btn_mode_change.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));

            if(curModeCtrl == 4){
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_normal));
            }
            else if(curModeCtrl == 5){
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_auto));
            }
            else if(curModeCtrl == 6){
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_motion));
            }
            else{
                btn_set_capturemode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_capture_selector));
                tv_mode_lan.setText(getResources().getString(R.string.capture_timer));
            }

            // getCurModeRecord is the record mode that onClickBtnModeChange returns to from
            // capture.
            int curModeRcd = W18DVToolApi.getDVCtrl().getCurModeRecord();
            if(curModeRcd == 0){
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            }
            else if(curModeRcd == 1){
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            }
            else if(curModeRcd == 2){
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            }
            else{
                btn_set_videomode_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_btn_record_selector));
            }
        }

        //Mode
        for(int i = 0; i < aryModeBtns.size(); i ++){
            // Every button is hidden first, and then only the buttons of the current mode's group
            // are shown, with the current one highlighted. Example: in mode 5, the buttons tagged
            // 4 to 7 are visible and the one tagged 5 gets the selected background.
            Button btnTmp = aryModeBtns.get(i);
            btnTmp.setVisibility(View.GONE);

            int modeTag = Integer.parseInt(btnTmp.getTag().toString());
            if(modeTag == curModeCtrl){
                btnTmp.setBackground(getResources().getDrawable(R.drawable.x1_preview_mode_item_selected));
            }
            else{
                btnTmp.setBackground(getResources().getDrawable(R.color.transparent));
            }

            if(curModeCtrl < 4){
                if(modeTag < 4){
                    btnTmp.setVisibility(View.VISIBLE);
                }
            }
            else{
                if(modeTag >= 4){
                    btnTmp.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs only from refreshView, so the counter and blinking dot advance once per status refresh.
     * A capture count appears only in modes 5 and 7. While recording, the dot follows the parity
     * of the seconds: it shows at 12 s and hides at 13 s.
     */
    private void refreshCountTime(){
        if(W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
            if(W18DVToolApi.getDVCtrl().isCapturing() && (W18DVToolApi.getDVCtrl().getCurMode() == 5 || W18DVToolApi.getDVCtrl().getCurMode() == 7)){
                tv_count_time.setText(W18DVToolApi.getDVCtrl().getCaptureTime() + "");
                tv_count_time_lan.setText(W18DVToolApi.getDVCtrl().getCaptureTime() + "");
            }

            if(W18DVToolApi.getDVCtrl().isRecording()) {
                this.iv_rec_icon_lan.setVisibility(View.VISIBLE);
                int recordSec = W18DVToolApi.getDVCtrl().getRecordingTime();
                if(recordSec % 2 == 0) {
                    this.iv_rec_icon.setVisibility(View.VISIBLE);
                    iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.x1_playvideo_recording_icon));
                }
                else{
                    this.iv_rec_icon.setVisibility(View.GONE);
                    iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_recording_icon_clear));
                }

                tv_count_time.setText(GlobalParams.secToTime(recordSec));
                tv_count_time_lan.setText(GlobalParams.secToTime(recordSec));
            }
            else{
                iv_rec_icon_lan.setVisibility(View.GONE);
            }
            tv_count_time.setVisibility(View.VISIBLE);
            bg_rec_cnt.setVisibility(View.VISIBLE);
        }
        else{
            iv_rec_icon.setVisibility(View.GONE);
            tv_count_time.setText("");
            tv_count_time.setVisibility(View.VISIBLE);
            bg_rec_cnt.setVisibility(View.GONE);

            tv_count_time_lan.setText("");
            iv_rec_icon_lan.setBackground(getResources().getDrawable(R.drawable.x1_preview_recording_icon_clear));
        }

        // Removing and re-sending means rapid refreshes keep pushing the reveal back. The preview
        // reappears 200 ms after the last refresh that found it hidden.
        if(parentView.getVisibility() == View.GONE) {
            if(gHandler.hasMessages(MSG_SHOW_PARENTVIEW)) {
                gHandler.removeMessages(MSG_SHOW_PARENTVIEW);
            }
            gHandler.sendEmptyMessageDelayed(MSG_SHOW_PARENTVIEW, 200);
        }
    }

    /**
     * A total of zero or less shows "0G/0G" whatever the free size is. Otherwise both sizes are
     * formatted as free/total.
     */
    private void refreshStorage(){
        long left = W18DVToolApi.getDVCtrl().getTFCardSizeLeft();
        long total = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
        String storageStr = "";
        if(total <= 0){
            storageStr = "0G/0G";
        }
        else{
            storageStr = GlobalParams.fileSizeLongToString(left) + "/" + GlobalParams.fileSizeLongToString(total);
        }
        tv_storage.setText(storageStr);
        tv_storage_lan.setText(storageStr);
    }

    /**
     * Builds the resolution picker from the current mode's info object: "values" fills the list
     * and "name" the title. If a key is missing, the JSONException is only logged, leaving the
     * array null or the title empty. The selected index starts at the stored resolution value.
     */
    private void showSetResolutionDialog(){
        if(gParamSelectDialog != null){
            gParamSelectDialog = null;
        }
        gParamSelectDialog = new SetPageParamSelectDialog(this, R.style.normal_dialog);
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        int resolutionIndex = W18DVToolApi.getDVCtrl().getModeResolutionValue(curMode);
        String title = "";
        JSONObject obj = W18DVToolApi.getDVCtrl().getModeResolutionInfo(curMode);
        JSONArray array = null;
        try {
            array = obj.getJSONArray("values");
            title = obj.getString("name");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        gParamSelectDialog.setLstParams(array);
        gParamSelectDialog.setIndexSelected(resolutionIndex);
        gParamSelectDialog.setTitleText(title);
        gParamSelectDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String selectStr, int index) {
                // The mode is read again when the user picks, and the new value goes to that mode.
                // The loading dialog opened here closes on the next refreshView.
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                int mode = W18DVToolApi.getDVCtrl().getCurMode();

                W18DVToolApi.getDVCtrl().setModeResolutionValue(mode, index);

                dismissSetResolutionDialog();
            }
        });
        gParamSelectDialog.show();
    }

    /**
     * The reference is cleared only when the dialog was showing. A hidden dialog object stays
     * referenced until the next show call replaces it.
     */
    private void dismissSetResolutionDialog(){
        if(gParamSelectDialog != null && gParamSelectDialog.isShowing()){
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }

    /**
     * Picks the info and current value for the mode's time parameter: 2 loop, 3 lapse, 5 auto, 6
     * motion, 7 timer. These match the texts refreshViewTop puts on btn_settime_lan, which is
     * hidden in modes 0, 1 and 4.
     */
    private void showSetParamsDialog(){
        if(gParamSelectDialog != null){
            gParamSelectDialog = null;
        }
        gParamSelectDialog = new SetPageParamSelectDialog(this, R.style.normal_dialog);
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        String title = "";
        JSONObject obj = null;
        int index = 0;
        if(curMode == 2){
            obj = W18DVToolApi.getDVCtrl().getRecordLoopTimeInfo();
            index = W18DVToolApi.getDVCtrl().getRecordLoopTimeValue();
        }
        else if (curMode == 3) {
            obj = W18DVToolApi.getDVCtrl().getRecordLapseTimeInfo();
            index = W18DVToolApi.getDVCtrl().getRecordLapseTimeValue();
        }
        else if(curMode == 6) {
            obj = W18DVToolApi.getDVCtrl().getCaptureMotionTimeInfo();
            index = W18DVToolApi.getDVCtrl().getCaptureMotionTimeValue();
        }
        else if(curMode == 7) {
            obj = W18DVToolApi.getDVCtrl().getCaptureTimerTimeInfo();
            index = W18DVToolApi.getDVCtrl().getCaptureTimerTimeValue();
        }
        else if(curMode == 5) {
            obj = W18DVToolApi.getDVCtrl().getCaptureAutoTimeInfo();
            index = W18DVToolApi.getDVCtrl().getCaptureAutoTimeValue();
        }
        JSONArray array = null;
        try {
            array = obj.getJSONArray("values");
            title = obj.getString("name");
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        gParamSelectDialog.setLstParams(array);
        gParamSelectDialog.setIndexSelected(index);
        gParamSelectDialog.setTitleText(title);
        gParamSelectDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String selectStr, int index) {
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                int mode = W18DVToolApi.getDVCtrl().getCurMode();

                // The setter must match the one whose info filled the list. The mode is read again
                // here, so a picked index goes to whatever mode is current at selection time.
                if(mode == 2){
                    W18DVToolApi.getDVCtrl().setRecordLoopTimeValue(index);
                }
                else if (mode == 3) {
                    W18DVToolApi.getDVCtrl().setRecordLapseTimeValue(index);
                }
                else if(mode == 6) {
                    W18DVToolApi.getDVCtrl().setCaptureMotionTimeValue(index);
                }
                else if(mode == 7) {
                    W18DVToolApi.getDVCtrl().setCaptureTimerTimeValue(index);
                }
                else if(mode == 5) {
                    W18DVToolApi.getDVCtrl().setCaptureAutoTimeValue(index);
                }
                dismissSetParamsDialog();
            }
        });
        gParamSelectDialog.show();
    }

    private void dismissSetParamsDialog(){
        if(gParamSelectDialog != null && gParamSelectDialog.isShowing()){
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }

    /**
     * isRecord tells ModeSelectDialog which group of modes to offer, with the current mode passed
     * in as the selection. An existing dialog is closed first, so only one is open at a time.
     */
    private void showModeSetDialog(boolean isRecord){
        if(gModeSelectDialog != null){
            if(gModeSelectDialog.isShowing()){
                gModeSelectDialog.dismiss();
            }
            gModeSelectDialog = null;
        }
        gModeSelectDialog = new ModeSelectDialog(this, R.style.normal_dialog);
        gModeSelectDialog.setMode(isRecord, W18DVToolApi.getDVCtrl().getCurMode());
        gModeSelectDialog.setModeSelectCallback(new ModeSelectDialog.ModeSelectCallback() {
            @Override
            public void respSelectMode(int mode) {
                dismissModeSetDialog();
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                // The preview is hidden only when the new group needs a different render ratio:
                // width 16 for modes up to 3 and width 4 for modes above 3. Example: from mode 4
                // with ratio width 4, picking mode 1 gives 4 != 16, so the preview hides until
                // refreshCountTime shows it again.
                if(curMode != mode){//切换了模式，比例
                    int curRatioWidth = W18DVToolApi.getRenderViewRatioWidth();
                    if((mode <= 3 && curRatioWidth != 16) || (mode > 3 && curRatioWidth != 4)) {
                        gHandler.sendEmptyMessage(MSG_HIDE_PARENTVIEW);
                    }
                }
                W18DVToolApi.getDVCtrl().changeMode(mode);
            }
        });
        gModeSelectDialog.show();
    }

    /**
     * Unlike the parameter dialogs, this always drops the reference, whether or not the dialog was
     * showing.
     */
    private void dismissModeSetDialog(){
        if(gModeSelectDialog != null){
            if(gModeSelectDialog.isShowing()){
                gModeSelectDialog.dismiss();
            }
            gModeSelectDialog = null;
        }
    }

    /**
     * Makes a 200 x 200 round thumbnail. An opaque disk of radius 100 (200 / 2 in integer math) is
     * drawn first. SRC_IN then keeps the scaled bitmap only where the disk already covers, so the
     * corners stay transparent.
     */
    private Bitmap drawCircleView(Bitmap bitmap) {
        int width = 200;
        int height = 200;
        // 需要绘制成的大小
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Bitmap circleBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float roundPx = width / 2;
        canvas.drawCircle(roundPx, roundPx, roundPx, circlePaint);
        circlePaint.reset();
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scaled, 0, 0, circlePaint);

        return circleBitmap;
    }

    /**
     * The path comes from a type 49161 broadcast. The round image replaces the file button's
     * picture.
     */
    private void respShotcutReturn(String shotPath){
        Bitmap bmp = BitmapFactory.decodeFile(shotPath);
        bmp = drawCircleView(bmp);
        btn_gofile.setImageBitmap(bmp);
    }

    /**
     * Exit needs two presses within 3 s. Each press cancels the pending reset. The first press
     * shows a hint and arms a 3 s reset. The second press stops the stream, disconnects and
     * finishes after 1 s. Later presses only re-arm the reset. Example: presses at 0 s and 2 s
     * exit. Presses at 0 s and 4 s do not, because the reset at 3 s sets the count back to 0
     * first.
     */
    private void clickBack(){
        if(gHandler.hasMessages(MSG_CLEAR_CLICKBACK)){
            gHandler.removeMessages(MSG_CLEAR_CLICKBACK);
        }
        gCntClickBack ++;
        if(gCntClickBack == 2){
            showLoadingDialog();
            W18DVToolApi.stopVideoStream();

            W18DVToolApi.disConnectDevice();
            gHandler.sendEmptyMessageDelayed(MSG_KILL_PROCESS, 1000);
        }
        else if(gCntClickBack == 1){
            ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.press_twice_exit));
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        }
        else{
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        }
    }

    /**
     * Switches to the other group's remembered mode. From a record mode (below 4) it goes to
     * getCurModeCapture, otherwise to getCurModeRecord. Example: in mode 2 with capture mode 6
     * remembered, it calls changeMode(6). It refuses while recording or capturing.
     */
    private void onClickBtnModeChange(){
        GLog.d(TAG, "onClickBtnModeChange()");
        DVCtrlApi dv = W18DVToolApi.getDVCtrl();
        if(dv.isCapturing() || dv.isRecording()){
            ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            return;
        }
        int preMode = dv.getCurMode();
        int checkMode = preMode < 4 ? dv.getCurModeCapture() : dv.getCurModeRecord();
        showLoadingDialog();
        dv.changeMode(checkMode);
    }

    /**
     * Reads the mode from the clicked button's tag. Picking the mode already active does nothing,
     * so no loading dialog appears.
     */
    private void onClickBtnMode(int btnId){
        DVCtrlApi dv = W18DVToolApi.getDVCtrl();
        if(dv.isCapturing() || dv.isRecording()){
            ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            return;
        }

        Button btn = findViewById(btnId);
        String modeTag = btn.getTag().toString();
        int mode = Integer.parseInt(modeTag);
        GLog.d(TAG, "onClickBtnMode()  mode:" + mode);

        int preMode = dv.getCurMode();
        if(preMode != mode){
            showLoadingDialog();
            dv.changeMode(mode);
        }
    }

    /**
     * Sends one request right away, then starts the 10-second chain that MSG_REFRESH_BATTERY_INFO
     * keeps going. onStart calls it only when getDVCtrl() is non-null.
     */
    private void startRefreshBatteryInfo(){
        W18DVToolApi.getDVCtrl().reqBatteryInfo();
        gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
    }

    /**
     * Maps the level to an icon: -2 hides both icons, -1 shows the charged icon, 0 to 33 low, 34
     * to 89 mid and 90 to 100 full. Example: 50 gives the mid icons. Any other value keeps the
     * previous drawable but still makes the icons visible.
     */
    private void refreshBatteryInfo(){
        int battery = W18DVToolApi.getDVCtrl().getBatteryInfo();
        if(battery == -2) { //未检测到电池
            iv_battery.setVisibility(View.GONE);
            iv_battery_lan.setVisibility(View.GONE);
        }
        else if(battery == -1){ //充电图标
            iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_charged));
            iv_battery.setVisibility(View.VISIBLE);
            iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_charged_white));
            iv_battery_lan.setVisibility(View.VISIBLE);
        }
        else {
            if(battery >= 0 && battery <= 33){//不超过33%  全部显示为低电量图标
                iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_low));
                iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_low_white));
            }
            else if(battery >= 34 && battery <= 89){ //中电量图标
                iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_mid));
                iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_mid_white));
            }
            else if(battery >= 90 && battery <= 100){//满电量图标
                iv_battery.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_full));
                iv_battery_lan.setBackgroundDrawable(getResources().getDrawable(R.drawable.x1_preview_battery_full_white));
            }
            iv_battery.setVisibility(View.VISIBLE);
            iv_battery_lan.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialogs and navigation are blocked while the device is recording or capturing, with a
     * device_busy toast instead.
     */
    @Override
    public void onClick(View v) {
        int iId = v.getId();
        if(iId == R.id.btn_back){
            clickBack();
        }
        else if(iId == R.id.btn_set_resolution_lan || iId == R.id.btn_set_resolution){
            if(!W18DVToolApi.getDVCtrl().isCapturing() && !W18DVToolApi.getDVCtrl().isRecording()){
                showSetResolutionDialog();
            }
            else{
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
        }
        else if(iId == R.id.btn_settime_lan){
            if(!W18DVToolApi.getDVCtrl().isCapturing() && !W18DVToolApi.getDVCtrl().isRecording()){
                showSetParamsDialog();
            }
            else{
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
        }
        else if(iId == R.id.btn_set_videomode_lan){
            if(!W18DVToolApi.getDVCtrl().isCapturing() && !W18DVToolApi.getDVCtrl().isRecording()){
                showModeSetDialog(true);
            }
            else{
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
        }
        else if(iId == R.id.btn_set_capturemode_lan){
            if(!W18DVToolApi.getDVCtrl().isCapturing() && !W18DVToolApi.getDVCtrl().isRecording()){
                showModeSetDialog(false);
            }
            else{
                ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
            }
        }
        else if(iId == R.id.btn_start_lan || iId == R.id.btn_start){
            GLog.d(TAG, "onclick start!");
            if(!W18DVToolApi.getDVCtrl().isRecording() && !W18DVToolApi.getDVCtrl().isCapturing()){
                // launch() starts recording or capture for the current mode. A result of 0 shows
                // the loading dialog, which the next status refresh closes. -11, -13 and -14 show
                // the busy, no-card and low-storage toasts; any other code gives no feedback.
                int rtn = W18DVToolApi.getDVCtrl().launch();
                if(rtn == 0){
                    W18DVToolApi.getDVCtrl().getCurMode();
                    showLoadingDialog();
                }
                else if(rtn == -11){
                    ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.device_busy));
                }
                else if(rtn == -13){
                    ToastUtil.showToast(this, getResources().getString(R.string.tfcard_notexist));
                }
                else if(rtn == -14){
                    ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.storage_not_enough));
                }

            }
            else{
                // While busy, the same button aborts. Only -11 is treated as refused; any other
                // result shows the loading dialog.
                int rtn = W18DVToolApi.getDVCtrl().abort();
                if(rtn == -11){
                    ToastUtil.showToast(this, getResources().getString(R.string.device_busy));
                }
                else{
                    W18DVToolApi.getDVCtrl().getCurMode();
                    showLoadingDialog();
                }
            }
        }
        else if(iId == R.id.btn_goset){
            if(!W18DVToolApi.getDVCtrl().isRecording() && !W18DVToolApi.getDVCtrl().isCapturing()) {
                Intent intentSet = new Intent(this, X1SettingActivity.class);
                startActivity(intentSet);
                // Finishing here leads to onStop, which stops the stream and arms the disconnect
                // timer, and then onDestroy, which removes that timer, so the device stays
                // connected for the next screen.
                finish();
            }
            else{
                ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.device_busy));
            }
        }
        else if(iId == R.id.btn_gofile){
            if(!W18DVToolApi.getDVCtrl().isRecording() && !W18DVToolApi.getDVCtrl().isCapturing()) {
                // The file screen opens only when the card reports a total size above zero.
                if(W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0){
                    ToastUtil.showToast(this, getResources().getString(R.string.tfcard_notexist));
                }
                else {
                    Intent intentSet = new Intent(this, XPFile2Activity.class);
                    startActivity(intentSet);
                    finish();
                }
            }
            else{
                ToastUtil.showToast(X1PreviewActivity.this, getResources().getString(R.string.device_busy));
            }
        }
        else if(iId == R.id.previewbg){
            GLog.d(TAG, "onclick previewbg lanscape~~~");
            // Taps on the preview show or hide the landscape option overlay.
            if(rl_lan_bg_options.getVisibility() == View.GONE){
                rl_lan_bg_options.setVisibility(View.VISIBLE);
            }
            else{
                rl_lan_bg_options.setVisibility(View.GONE);
            }
        }
        else if(iId == R.id.btn_mode_change){
            GLog.d(TAG, "onclick btn_mode_change~~~");
            onClickBtnModeChange();
        }
        else if(iId == R.id.btn_mode_0 || iId == R.id.btn_mode_1 || iId == R.id.btn_mode_2
        || iId == R.id.btn_mode_3 || iId == R.id.btn_mode_4 || iId == R.id.btn_mode_5
                || iId == R.id.btn_mode_6 || iId == R.id.btn_mode_7){
            GLog.d(TAG, "onclick btn_mode_x~~~");
            onClickBtnMode(iId);
        }
        else if(iId == R.id.btn_chg_porlan || iId == R.id.btn_chg_porlan_lan){
            GLog.d(TAG, "onclick btn_chg_porlan~~~");
            onClickConfigurationChanged();
        }
    }

    /**
     * Hides both backgrounds and flips the requested orientation. Any requested value other than
     * LANDSCAPE, including an unspecified one, leads to landscape. A pending
     * MSG_CHANGE_ORIENTATION is cancelled, and the layout is rebuilt 500 ms later in
     * handleOrientChange.
     */
    private void onClickConfigurationChanged() {
        bgPortrait.setVisibility(View.GONE);
        bgLanscape.setVisibility(View.GONE);

        if(gHandler.hasMessages(MSG_CHANGE_ORIENTATION)) {
            gHandler.removeMessages(MSG_CHANGE_ORIENTATION);
        }
        int orientation = getRequestedOrientation();
        GLog.d(TAG, "onClickConfigurationChanged orientation:" + orientation);
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        gHandler.sendEmptyMessageDelayed(MSG_ORIENTCHANGE, 500);
    }

    /**
     * Lays out for the orientation that was requested. Landscape hides the top, control and upper
     * areas, sizes the middle area with the portrait dimensions swapped, and makes the preview
     * HEIGHT_PORTRAIT wide at 16:9 (1920 gives 1080) in fullscreen. Portrait restores the sizes
     * initView set. refreshRenderView runs after each resize so the video follows the new
     * container.
     */
    private void handleOrientChange() {
        int orientation = getRequestedOrientation();
        GLog.d(TAG, "handleOrientChange orientation:" + orientation);
        if(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            viewTop.setVisibility(View.GONE);
            viewCtrl.setVisibility(View.GONE);
            viewUpPreview.setVisibility(View.GONE);
            int width_mid = GlobalParams.HEIGHT_PORTRAIT;
            int height_mid = GlobalParams.WIDTH_PORTRAIT;
            RelativeLayout.LayoutParams rl_mid_params = (RelativeLayout.LayoutParams) viewMid.getLayoutParams();
            rl_mid_params.width = width_mid;
            rl_mid_params.height = height_mid;
            viewMid.setLayoutParams(rl_mid_params);
            int width_preview = GlobalParams.HEIGHT_PORTRAIT;
            int height_preview = width_preview * 9 / 16;
            RelativeLayout.LayoutParams rl_preview_params = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
            rl_preview_params.width = width_preview;
            rl_preview_params.height = height_preview;
            parentView.setLayoutParams(rl_preview_params);
            W18DVToolApi.refreshRenderView();
            bgLanscape.setVisibility(View.VISIBLE);
            rl_lan_bg_options.setVisibility(View.VISIBLE);

            bgPortrait.setVisibility(View.VISIBLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            isPortrait = true;
            bgLanscape.setVisibility(View.GONE);
            int width_mid = GlobalParams.WIDTH_PORTRAIT;
            int height_mid = width_mid * 3 / 4;
            RelativeLayout.LayoutParams rl_mid_params = (RelativeLayout.LayoutParams) viewMid.getLayoutParams();
            rl_mid_params.width = width_mid;
            rl_mid_params.height = height_mid;
            viewMid.setLayoutParams(rl_mid_params);
            int width_pre = GlobalParams.WIDTH_PORTRAIT;
            int height_pre = width_pre * 9 / 16;
            portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
            portraitParams.width = width_pre;
            portraitParams.height = height_pre;
            parentView.setLayoutParams(portraitParams);
            W18DVToolApi.refreshRenderView();
            viewTop.setVisibility(View.VISIBLE);
            viewCtrl.setVisibility(View.VISIBLE);
            viewUpPreview.setVisibility(View.VISIBLE);
            bgPortrait.setVisibility(View.VISIBLE);
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        gHandler.sendEmptyMessageDelayed(MSG_CHANGE_ORIENTATION, 2000);
    }

    //解注册广播接收器
    private void unregisterBroadcastReceiver() {
        // The null check makes repeated calls harmless; both onStop and device loss call this.
        // Clearing the field lets registerBroadcastReceiver create a fresh receiver.
        if(gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    //注册广播接收器
    private void registerBroadcastReceiver(){
        // The receiver is created only when none exists. It reads the "rtnMsg" JSON and turns its
        // type into a handler message: 53000 status, 53266 view shown, 49161 snapshot path, 49162
        // card refresh, 8196 device lost and 49164 battery. Other types are ignored.
        if(gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String msg = intent.getStringExtra("rtnMsg");
                    try {
                        // A malformed payload is caught and only logged, and the raw message is
                        // still logged afterwards.
                        JSONObject obj = new JSONObject(msg);
                        int type = obj.getInt("type");
                        if (type == 53000) {//初始化请求状态信息响应
                            GLog.d(TAG, "now mode:" + W18DVToolApi.getDVCtrl().getCurMode());
                            gHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                        } else if (type == 53266) {//初始化显示view成功
                            gHandler.sendEmptyMessage(MSG_VIDEO_STREAM_SHOW);
                        } else if (type == 49161) {//快照完成
                            String shotCutPath = obj.getString("shotcut_path");
                            Message msgTmp = gHandler.obtainMessage();
                            msgTmp.what = MSG_SHOTCUT_RTN;
                            msgTmp.obj = shotCutPath;
                            gHandler.sendMessage(msgTmp);
                        } else if (type == 49162) {
                            gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
                        } else if (type == 8196) {//与摄像头连接状态断开
                            GLog.d(TAG, "W18_TYPE_CONNECT_DEV_LOST~~~~");
                            gHandler.sendEmptyMessage(MSG_DEV_LOST);
                        } else if (type == 49164) {//电池信息
                            gHandler.sendEmptyMessage(MSG_REFRESH_BATTERY_INFO_RESP);
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GLog.d(TAG, msg);
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("W18RTNMSG");
        // From API 26 the receiver is registered as not exported, so it accepts only broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, filter);
        }
    }

    /**
     * Replaces any open loading dialog with a new one that the user cannot cancel. Repeated calls
     * therefore never stack dialogs.
     */
    private void showLoadingDialog(){
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Cancels a queued MSG_LOADING_DISMISS because the dialog is being closed now, then drops the
     * reference so the next show creates a new one.
     */
    private void dismissLoadingDialog(){
        if (gHandler.hasMessages(MSG_LOADING_DISMISS)) {
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
