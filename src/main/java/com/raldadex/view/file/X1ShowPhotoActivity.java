/*
 * Shows one photo or video thumbnail per page in a swipeable pager, fed by static fields that the
 * opening screen fills before launch: gListFile holds the entries, and gListFileSelected holds the
 * shared selection that the select toggle edits in place. Each page change sets gIndex and
 * rebuilds the title, the counter and the select mark from the current entry. Taps and
 * video-button clicks come back from X1ShowPhotoAdapter through gShowPhotoAdapterListener, and a
 * video opens X1PlayVideoActivity, whose result can send the screen back. While resumed, a
 * broadcast receiver reacts to card changes, device loss and thumbnail results, and exits go
 * through goBack, or straight to preview when the camera is lost.
 */
package com.raldadex.view.file;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.util.ToastUtil;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.file.viewpagerindicator.HackyViewPager;
import com.raldadex.view.preview.X1PreviewActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class X1ShowPhotoActivity extends Activity implements View.OnClickListener
{
    private final String TAG = X1ShowPhotoActivity.class.getSimpleName();

    /**
     * RESULT_CODE_SHOW_PHOTO is derived as the request code plus one, so 0xb003 + 1 gives 0xb004.
     */
    public static final int REQUEST_CODE_SHOW_PHOTO = 0xb003;
    public static final int RESULT_CODE_SHOW_PHOTO = REQUEST_CODE_SHOW_PHOTO + 1;

    // 从外部设置
    public static String gPathDirLocal;
    /**
     * Passed unchanged to XPFile2Activity as TAG_FILE_PATH when goBack finds the device connected
     * with a card present.
     */
    public static int gFilePath; // 返回时参数
    /**
     * The same array instance is handed to the adapter in initHackView, so both index entries by
     * the same positions. It must be set before onCreate, or the pager has no pages and the top
     * bar stays blank.
     */
    public static JSONArray gListFile = null;
    /**
     * Edited in place by the select toggle, so the caller sees the changes. Whether a page counts
     * as selected is decided by matching the "name" field. If it is null, updateTopBar returns
     * before filling in the title, counter and mark.
     */
    public static List<JSONObject> gListFileSelected = null;
    /**
     * Intent extra keys read in initData: TAG_INDEX gives the starting page (default 0), and
     * TAG_SHOWSELECT says whether the select toggle is shown (default false).
     */
    public static final String TAG_SHOWSELECT = "photo_showselect";
    public static String TAG_INDEX = "index";

    private BroadcastReceiver gBroadcastReceiver = null;

    private HackyViewPager gHackview;
    private X1ShowPhotoAdapter gAdapter;

    private RelativeLayout rl_top;
    private Button btn_back;
    private TextView tv_photoname;
    private LinearLayout ll_select;
    private ImageView iv_select_img;
    private RelativeLayout rl_bottom;
    private TextView tv_indextxt;

    /**
     * Entry of the current page, cached by updateTopBar; the select toggle adds or removes this
     * object, and the video button reads its urls.
     */
    private JSONObject gIndexObj;
    private String gName = "";
    private boolean gIsShowSelected = false;
    /**
     * True when the current page's name appears in gListFileSelected; recomputed on each page
     * change and flipped by the toggle.
     */
    private boolean gIsSelected = false;
    private int gIndex = 0;

    /**
     * Tracked from onConfigurationChanged; taps on a photo only hide or show the bars when this is
     * false.
     */
    private boolean isPortrait = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x1_showphoto);

        // Order matters: initData calls updateTopBar, which needs the views found by initView, and
        // initHackView reads the gIndex set by initData to open on the right page.
        initView();
        initData();
        initHackView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The receiver is live only from onResume to onStop; unregisterBroadcastReceiver nulls the
        // field, so the next onResume builds a new one.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void initView()
    {
        this.rl_top = findViewById(R.id.top);
        this.btn_back = findViewById(R.id.back);
        this.btn_back.setOnClickListener(this);
        this.tv_photoname = findViewById(R.id.photoname);
        this.ll_select = findViewById(R.id.cancel);
        this.ll_select.setOnClickListener(this);
        this.iv_select_img = findViewById(R.id.select_img);
        this.rl_bottom = findViewById(R.id.bottom);
        this.tv_indextxt = findViewById(R.id.indextxt);
    }

    private void initData()
    {
        Intent intent = getIntent();
        gIndex = intent.getIntExtra(TAG_INDEX, 0);
        gIsShowSelected = intent.getBooleanExtra(TAG_SHOWSELECT, false);
        updateTopBar();
    }

    private void updateTopBar()
    {
        // Bounds check on gIndex: with 5 entries, an index of 5 or more returns here and leaves
        // the bars unchanged.
        if ((gListFile == null) || (gListFile.length() <= gIndex))
        {
            return;
        }

        if (gListFileSelected == null)
        {
            return;
        }

        try
        {
            // If the entry has no "name", getString throws and gName keeps the previous page's
            // value, which is then shown.
            gIndexObj = (JSONObject)gListFile.get(gIndex);
            gName = gIndexObj.getString("name");
            gIsSelected = isIngListFileSelected(gName);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        tv_photoname.setText(gName);
        // The counter is 1-based: gIndex 0 of 12 entries reads "1 / 12".
        tv_indextxt.setText((gIndex + 1) + " / " + gListFile.length());

        updateSelectView();
    }

    private void updateSelectView()
    {
        if (gIsShowSelected)
        {
            ll_select.setVisibility(View.VISIBLE);
        }
        else
        {
            ll_select.setVisibility(View.GONE);
        }
        // The mark is refreshed even while the toggle is hidden, so it is already correct whenever
        // the toggle is visible.
        iv_select_img.setImageResource(gIsSelected ? R.drawable.x1_file_file_item_selected : R.drawable.x1_file_file_item_not_selected);
    }

    /**
     * Linear scan comparing each selected entry's "name" with the given name. It returns false for
     * a null or empty list, and also when an entry without a name throws before any match is
     * found.
     */
    private boolean isIngListFileSelected(String name)
    {
        if ((gListFileSelected != null) && (gListFileSelected.size() > 0))
        {
            try
            {
                for (int i = 0; i < gListFileSelected.size(); i++)
                {
                    String tmpLeftName = gListFileSelected.get(i).getString("name");
                    if (tmpLeftName.equals(name))
                    {
                        return true;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    private void initHackView()
    {
        gHackview = findViewById(R.id.hackview);
        gAdapter = new X1ShowPhotoAdapter(this);
        gAdapter.setgListFile(gListFile);
        gAdapter.setgPathDirLocal(gPathDirLocal);
        gAdapter.setgShowPhotoAdapterListener(this.gShowPhotoAdapterListener);

        gHackview.setAdapter(gAdapter);
        // The current item is set before the listener is attached, so the starting page does not
        // fire onPageSelected; initData has already filled the bars for it.
        gHackview.setCurrentItem(this.gIndex);
        gHackview.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                GLog.d(TAG, "position:" + position);
                gIndex = position;
                updateTopBar();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }
        });
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.cancel)
        {
            // Flips the flag, then mirrors it in the shared list: selecting appends the current
            // entry object, and deselecting removes the first element equal to gIndexObj.
            gIsSelected = !gIsSelected;
            if (gIsSelected)
            {
                gListFileSelected.add(gIndexObj);
            }
            else
            {
                gListFileSelected.remove(gIndexObj);
            }
            updateSelectView();
        }
        else if (id == R.id.back)
        {
            goBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key runs goBack, which opens the next screen and finishes this one; super is
        // not called, so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            goBack();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * These callbacks act on gIndexObj and gName, the entry of the currently selected page, not on
     * the page that raised them.
     */
    private X1ShowPhotoAdapter.ShowPhotoAdapterListener gShowPhotoAdapterListener = new X1ShowPhotoAdapter.ShowPhotoAdapterListener()
    {
        @Override
        public void onTapScreen()
        {
            GLog.d(TAG, "index:" + gIndex);
            // Only landscape toggles the bars, and in portrait they stay visible; the top bar's
            // visibility decides for both bars.
            if (!isPortrait)
            {
                GLog.d(TAG, "click photoview");

                if (rl_top.getVisibility() == View.GONE)
                {
                    barsShow();
                }
                else
                {
                    barsHidden();
                }
            }
        }

        @Override
        public void onClickVideoBtn()
        {
            GLog.d(TAG, "index:" + gIndex);
            String securl = null;
            String url = null;

            try
            {
                // optString yields "" when "url" is absent, so url is not null below. getString on
                // a missing "url_sec_video" throws, which leaves securl null.
                url = gIndexObj.optString("url");
                securl = gIndexObj.getString("url_sec_video");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            Intent intent = new Intent();

            // The plain url is played when its upper-cased text contains ATLR or ASMR, or when no
            // secure url exists; otherwise the secure url is used. For example, url
            // "/v/ATLR_01.MP4" plays the url whatever securl holds.
            if (url.toUpperCase().contains("ATLR") || url.toUpperCase().contains("ASMR") || (securl == null)
                    || "".equals(securl))
            {
                intent.putExtra("video_path", url);
            }
            else
            {
                GLog.d(TAG, "index:" + gIndex + " play securl:" + securl);
                intent.putExtra("video_path", securl);
            }

            // a non-empty local_path takes precedence over the remote urls
            if (gIndexObj.has("local_path"))
            {
                String localpath;
                try
                {
                    localpath = gIndexObj.getString("local_path");
                }
                catch (JSONException e)
                {
                    // Rethrown unchecked, so a failure here ends the click with an exception
                    // instead of the log line the other lookups use.
                    throw new RuntimeException(e);
                }
                if (!"".equals(localpath))
                {
                    intent.putExtra("video_path", localpath);
                    GLog.d(TAG, "showphotoview find local file name:" + gName + " localpath:" + localpath);
                }
            }
            // The player is told this entry is neither selectable nor selected; 0xb001 is the
            // request code that onActivityResult checks.
            intent.putExtra("video_showselect", false);
            intent.putExtra("video_isselect", false);
            intent.putExtra("video_name", gName);

            intent.setClass(X1ShowPhotoActivity.this, X1PlayVideoActivity.class);
            startActivityForResult(intent, 0xb001);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Landscape goes full screen with the bars hidden, and portrait restores the status bar
        // and shows the bars; any other orientation value changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            isPortrait = false;
            changeLanscapeView();
            barsHidden();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            isPortrait = true;
            changePortraitView();
            barsShow();
        }
    }

    private void changeLanscapeView()
    {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void changePortraitView()
    {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void barsShow()
    {
        // Both bars are shown together, and barsHidden is the exact reverse, which keeps the top
        // bar's visibility valid as the state of both.
        rl_top.setVisibility(View.VISIBLE);
        rl_top.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        {
            rl_bottom.setVisibility(View.VISIBLE);
            rl_bottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
        }
    }

    private void barsHidden()
    {
        rl_top.setVisibility(View.GONE);
        rl_top.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_out));
        {
            rl_bottom.setVisibility(View.GONE);
            rl_bottom.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
        }
    }

    private void goBack()
    {
        // There are three outcomes: with no camera connection, the phone's file list opens; with a
        // connection and a card total of 0 or less, a warning shows and preview opens; otherwise
        // the file list reopens at gFilePath. Each branch finishes this screen.
        if (!W18DVToolApi.isDeviceConnected())
        {
            Intent intent = new Intent(X1ShowPhotoActivity.this, XPFile2Activity.class);
            intent.putExtra(XPFile2Activity.TAG_FILE_PATH, XPFile2Activity.FILE_PATH_PHONE);
            startActivity(intent);
            finish();
        }
        else if (W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0)
        {
            ToastUtil.showToast(X1ShowPhotoActivity.this, getResources().getString(R.string.tfcard_pluginout));
            startActivity(new Intent(X1ShowPhotoActivity.this, X1PreviewActivity.class));
            finish();
        }
        else
        {
            Intent intent = new Intent(X1ShowPhotoActivity.this, XPFile2Activity.class);
            intent.putExtra(XPFile2Activity.TAG_FILE_PATH, gFilePath);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        GLog.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);

        switch (requestCode)
        {
            // Only results from the video player started in onClickVideoBtn are handled here.
            case 0xb001:
                switch (resultCode)
                {
                    // A lost camera returns to preview, and a card change goes back the same way the
                    // back button does; other results do nothing.
                    case X1PlayVideoActivity.RESULT_DEVICE_LOST:
                    {
                        startActivity(new Intent(X1ShowPhotoActivity.this, X1PreviewActivity.class));
                        finish();
                        return;
                    }
                    case X1PlayVideoActivity.RESULT_TFCARD_CHANGED:
                    {
                        // The card change is posted to gHandler instead of calling goBack
                        // directly, so goBack runs on a later main-thread turn after this callback
                        // returns.
                        gHandler.sendEmptyMessage(MSG_GO_BACK);
                        return;
                    }
                }
                break;
        }
    }

    private final int MSG_GO_BACK = 0xa001;
    /**
     * Created without a Looper, so it binds to the thread that builds the activity, the main
     * thread. Both the receiver and onActivityResult route card changes through MSG_GO_BACK.
     */
    private Handler gHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == MSG_GO_BACK)
            {
                goBack();
            }
        }
    };

    private void unregisterBroadcastReceiver()
    {
        // The guard makes repeated calls harmless, and nulling the field lets
        // registerBroadcastReceiver build a fresh receiver next time.
        if (gBroadcastReceiver != null)
        {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver()
    {
        if (gBroadcastReceiver == null)
        {
            gBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    JSONObject tmpObj = null;
                    // The "rtnMsg" extra is JSON text whose "type" picks the action; parse errors
                    // and missing keys are only logged.
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try
                    {
                        tmpObj = new JSONObject(rtnMsg);

                        switch (tmpObj.getInt("type"))
                        {
                            case 0xC00A: // W18_TYPE_UPDATE_TFCARD_STATUS
                            {
                                GLog.d(TAG, "W18_TYPE_UPDATE_TFCARD_STATUS");
                                gHandler.sendEmptyMessage(MSG_GO_BACK);
                                break;
                            }

                            case 0x2004: // W18_TYPE_CONNECT_DEV_LOST
                            {
                                GLog.d(TAG, "W18_TYPE_CONNECT_DEV_LOST");
                                ToastUtil.showToast(X1ShowPhotoActivity.this,
                                        getResources().getString(R.string.device_lost));
                                startActivity(new Intent(X1ShowPhotoActivity.this, X1PreviewActivity.class));
                                finish();
                                break;
                            }
                            case 0xCF07: // thumbnail result
                            {
                                // Thumbnail results carry the file name and a thumbnail path. Only
                                // those whose path contains "640x360", matching the 640 and 360
                                // the adapter requests, are passed to addFileExt, which redraws
                                // the pages.
                                String tmpName = tmpObj.getString("name");
                                String tmpUrl = tmpObj.getString("thumburl");
                                if (tmpUrl.contains("640x360"))
                                {
                                    GLog.d(TAG, "addFileExt-" + tmpName + " " + tmpUrl);
                                    gAdapter.addFileExt(tmpName, tmpObj);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("W18RTNMSG");
        // On Android 8.0 and later the receiver is registered as not exported, so it receives only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//8.0
        {
            registerReceiver(gBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(gBroadcastReceiver, filter);
        }
    }
}
