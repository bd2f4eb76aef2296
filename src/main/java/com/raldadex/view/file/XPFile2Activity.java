/*
 * Shows a paged grid of media files, either from a connected camera device or from a local "media"
 * folder under the app's external cache, and lets the user page through them, select them, and
 * delete, download or share them. For the device source, W18DVToolApi.refreshFileData() is called,
 * and the result comes back later as a "W18RTNMSG" broadcast. gHandler then turns that broadcast
 * into initData(), which computes the page counts, and refreshFileList(), which loads one page
 * into XPFileGridViewAdapter. Local files are read at once into gArrayAllFiles and sliced into
 * pages. The static backup-page and cache fields carry state across finish() and a fresh instance
 * of this screen.
 */
package com.raldadex.view.file;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.util.GlobalParams;
import com.dv2.util.ToastUtil;
import com.dv2.widget.ConfirmDialog;
import com.dv2.widget.LoadingDialog;
import com.dv2.widget.SetPageParamSelectDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.connect.X1ConnectActivity;
import com.raldadex.view.download.X1DownloadActivity;
import com.raldadex.view.preview.X1PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPFile2Activity extends Activity implements View.OnClickListener {

    private final String TAG = "XPFile2Activity";

    /**
     * The grid shows only the current page. The adapter keeps that page's file list, the user's
     * selection, and per-name extra info filled from thumbnail broadcasts.
     */
    GridView gGridViewBg;
    XPFileGridViewAdapter gAdapter;

    /**
     * Intent extra key read in onCreate. When the extra is absent, the screen opens on
     * FILE_PATH_DEVICE.
     */
    public static String TAG_FILE_PATH = "path";
    public static int FILE_PATH_PHONE = 0;
    public static int FILE_PATH_DEVICE = 1;
    /**
     * This initializer holds only until onCreate overwrites it from the intent. After that, the
     * source buttons switch it.
     */
    private int gFilePath = FILE_PATH_PHONE;    //0 手机文件  1 设备文件
    /**
     * True only when the screen is opened on local files with no device connected. Back then
     * returns to X1ConnectActivity instead of X1PreviewActivity, and the source toggle buttons
     * stay hidden.
     */
    private boolean isOfflineEnter = false;
    /**
     * Each showLoadingDialog call replaces this dialog with a new one, and dismissLoadingDialog
     * nulls it.
     */
    LoadingDialog dialog;
    ConfirmDialog gConfirmDialog;

    /**
     * Set by initData for both sources to the external cache path plus "/media". It is passed to
     * the adapter, to X1ShowPhotoActivity and to X1DownloadActivity.
     */
    private String gPathAlbumLocal;
    private File gFileDirAlbumLocal;

    /**
     * Index of the first file on the current page, always gCnt_page times ALBUM_CNT_PRE_PAGE when
     * a page is loaded. For example, with 12 per page, page 2 starts at 24.
     */
    int gCnt_start = 0;
    /**
     * Total file count. It comes from the device API for the device source, or from the filtered
     * local list for the phone source.
     */
    int gCnt_total = 0;
    /**
     * Number of entries actually loaded on the current page. With 25 files and 12 per page, the
     * last page has gCnt_now 1. Selection counts are compared against it.
     */
    int gCnt_now = 0;
    /**
     * Zero-based current page. The page label shows it plus one.
     */
    int gCnt_page = 0;
    /**
     * Number of pages, rounded up. It is 0 when there are no files, and page navigation then does
     * nothing.
     */
    int gCnt_total_page = 0;
    /**
     * Filled only for the phone source, holding MP4 and JPG entries in reverse File.listFiles
     * order. Page slices are taken from it.
     */
    private JSONArray gArrayAllFiles;
    /**
     * Built lazily by registerBroadcastReceiver and nulled by unregisterBroadcastReceiver. It is
     * therefore active from onResume until onStop, device loss or TF card removal.
     */
    private BroadcastReceiver gBroadcastReceiver;
    //页码记录
    public static int G_BACKUP_PAGE_CNT_DEVICE = -1;
    /**
     * A value of -1 means no saved page. Otherwise refreshFileList uses it once, clamps it to the
     * last page and resets it to -1. It is static, so a page saved before finish() is restored by
     * the next instance.
     */
    public static int G_BACKUP_PAGE_CNT_PHONE = -1;

    /**
     * A value of 1 makes onCreate clear the ImageLoader memory and disk caches. It is set to 0
     * only before opening the full-screen viewer, so thumbnails survive the round trip. Back,
     * download, device loss and TF card removal set it back to 1.
     */
    private static int G_NEED_CLEAN_CACHE = 1;  //默认启动需要清除缓存

    /**
     * btn
     */
    private Button btn_back,btn_edit,btn_delete,btn_share,btn_retry,btn_select_all,btn_download;
    private Button btn_file_device,btn_file_phone;
    private Button btn_page_pre, btn_page_nxt, btn_page_head, btn_page_tail;
    private TextView tv_title;
    /**
     * btn end
     */

    private SetPageParamSelectDialog gPagerDialog;
    /**
     * Set by refreshFileList and cleared about one second later by MSG_LOADING_LIST_END. While it
     * is true, page changes, source switches, retry, the back button and the back key are ignored.
     */
    private boolean gIsLoadingList = false;
    /**
     * In edit mode, grid taps toggle selection instead of opening the viewer, and tv_page shows
     * the selected count.
     */
    private boolean isEdit = false;
    /**
     * Shows either "page/total" or the selection count. Tapping it outside edit mode opens the
     * page picker.
     */
    private Button tv_page;

    /**
     * Message codes handled only by gHandler. Each must stay distinct from the others.
     */
    private final int MSG_REFRESH_LIST = 0xb001;
    private final int MSG_LOADING_LIST_END = 0xb002;
    private final int MSG_SHOW_TOAST = 0xb003;

    private final int MSG_DELETE_NXT_FILE = 0xb009;
    private final int MSG_DELET_FILE_END = 0xb00a;

    private final int MSG_REFRESH_FILE_SYS_SUCC = 0xb00c;

    private final int MSG_LOADING_SHOW = 0xA004;
    private final int MSG_LOADING_DISMISS = 0xA005;
    private final int MSG_HANDLE_DEL_OPTION = 0xb00d;
    private final int MSG_DEVICE_LOST = 0xb00e;
    private final int MSG_UPDATE_TFCARD_INFO = 0xb00f;
    private final int MSG_REFRESH_FILE_SYS_FAIL = 0xb010;
    private final int MSG_REFRESH_FILE_DATA = 0xb011;
    private final int MSG_DELEAY_INIT_DATA = 0xb012;

    /**
     * Deletion cursor. gCnt_del_index is the next selected entry to remove, and gCnt_del_total is
     * reset to the selected count when a deletion starts.
     */
    int gCnt_del_index = 0;
    int gCnt_del_total = 1;
    /**
     * While true, a file-system-refresh-success broadcast means a device deletion has finished, so
     * the receiver calls deleteEnd instead of reloading the list.
     */
    boolean gIsDeleting = false;

    /**
     * Created on the main thread, so every case below runs there. Background threads post to it to
     * touch dialogs and views.
     */
    private Handler gHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_REFRESH_FILE_DATA:{
                    // Asks the device to rebuild its file list. The outcome returns as a broadcast
                    // that the receiver maps to MSG_REFRESH_FILE_SYS_SUCC or
                    // MSG_REFRESH_FILE_SYS_FAIL.
                    W18DVToolApi.refreshFileData();
                }break;
                case MSG_REFRESH_LIST:{
                    if (gAdapter != null) {
                        gAdapter.notifyDataSetChanged();
                    }
                } break;
                // Posted one second after each page load, so the loading flag blocks repeated taps
                // for that long before it is cleared and the dialog closed.
                case MSG_LOADING_LIST_END: {
                    if (gGridViewBg != null) {
                        //stop to load list
                        if(gCnt_total <= 0){
                            //make sure loading dialog is dismissed
                            dismissLoadingDialog();
                        }
                        gIsLoadingList = false;
                        dismissLoadingDialog();
                    }
                } break;
                case MSG_SHOW_TOAST:{
                    String cont = (String) msg.obj;
                    ToastUtil.showToast( XPFile2Activity.this,cont);
                }break;
                case MSG_LOADING_SHOW:
                    showLoadingDialog();
                    break;
                case MSG_LOADING_DISMISS:
                    dismissLoadingDialog();
                    break;
                case MSG_DELETE_NXT_FILE:{
                    startDeleteFiles();
                }break;
                case MSG_DELET_FILE_END:{
                    deleteEnd();
                }break;
                case MSG_REFRESH_FILE_SYS_SUCC:{
                    //刷新一次数据 仅刷新阻塞
                    gCnt_total = W18DVToolApi.getAllFileCount();
                    // initData below reads the device count again, recomputes the page count and
                    // resets gCnt_page to 0. refreshFileList may then restore a page saved in
                    // G_BACKUP_PAGE_CNT_DEVICE.
                    gCnt_now = 0;
                    GLog.d(TAG, "W18_TYPE_REFRESH_FILE_SYS_SUCCESS --- gCnt_now:" + gCnt_now + " gCnt_Total:" + gCnt_total );
                    initData();
                    refreshFileList();
                }break;
                // A failed refresh leaves an empty grid with the empty-folder toast. The loading
                // flag is not set on this path, so no MSG_LOADING_LIST_END is needed.
                case MSG_REFRESH_FILE_SYS_FAIL:{
                    dismissLoadingDialog();
                    showToast(getResources().getString(R.string.empty_floder));
                    gAdapter.setgListFile(null);
                    gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                }break;
                case MSG_HANDLE_DEL_OPTION: {
                    deleteFileInit();
                }break;
                case MSG_DEVICE_LOST: {
                    // The receiver is unregistered before leaving, so no later broadcast reaches
                    // this finishing activity. The cache flag is reset so the next entry starts
                    // with cleared thumbnails.
                    G_NEED_CLEAN_CACHE = 1;
                    unregisterBroadcastReceiver();
                    dismissConfirmDialog();
                    dismissLoadingDialog();
                    ToastUtil.showToast(XPFile2Activity.this,getResources().getString( R.string.device_lost));
                    Intent intent = new Intent(XPFile2Activity.this, X1ConnectActivity.class);
                    startActivity(intent);
                    finish();
                }break;
                case MSG_UPDATE_TFCARD_INFO:
                {
                    // Only a total card size of zero or less leaves the screen, going to
                    // X1PreviewActivity. Any other card update is ignored here.
                    if(W18DVToolApi.getDVCtrl().getTFCardSizeTotal()<=0)
                    {
                        G_NEED_CLEAN_CACHE = 1;
                        unregisterBroadcastReceiver();
                        dismissConfirmDialog();
                        dismissLoadingDialog();
                        ToastUtil.showToast(XPFile2Activity.this,getResources().getString( R.string.tfcard_pluginout));
                        Intent intent = new Intent(XPFile2Activity.this, X1PreviewActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here: initListView creates gAdapter, initData sets gPathAlbumLocal, and
        // only then can setFileDirPath receive a non-null path.
        this.setContentView(R.layout.activity_xp_file2);

        btn_back = this.findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        btn_delete = this.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);

        btn_edit = this.findViewById(R.id.btn_edit);
        btn_edit.setOnClickListener(this);

        tv_page = this.findViewById(R.id.tv_page);
        tv_page.setOnClickListener(this);

        tv_title = this.findViewById(R.id.tv_title);

        btn_download = this.findViewById(R.id.btn_download);
        btn_download.setOnClickListener(this);
        // The download button shows only while a device is connected, and the share button only
        // while none is.
        if(!W18DVToolApi.isDeviceConnected()){
            btn_download.setVisibility(View.GONE);
        }

        btn_share = this.findViewById(R.id.btn_share);
        btn_share.setOnClickListener(this);
        if(W18DVToolApi.isDeviceConnected()){
            btn_share.setVisibility(View.GONE);
        }else {
            btn_share.setVisibility(View.VISIBLE);
        }

        btn_select_all = this.findViewById(R.id.btn_select_all);
        btn_select_all.setOnClickListener(this);
        btn_select_all.setVisibility(View.GONE);

        btn_retry = this.findViewById(R.id.btn_retry);
        btn_retry.setOnClickListener(this);
        btn_retry.setVisibility(View.GONE);

        //pager params
        btn_file_device = this.findViewById(R.id.btn_file_device);
        btn_file_device.setOnClickListener(this);

        btn_file_phone = this.findViewById(R.id.btn_file_phone);
        btn_file_phone.setOnClickListener(this);

        btn_page_pre = this.findViewById(R.id.btn_page_pre);
        btn_page_pre.setOnClickListener(this);

        btn_page_head = this.findViewById(R.id.btn_page_head);
        btn_page_head.setOnClickListener(this);

        btn_page_tail = this.findViewById(R.id.btn_page_tail);
        btn_page_tail.setOnClickListener(this);

        btn_page_nxt = this.findViewById(R.id.btn_page_nxt);
        btn_page_nxt.setOnClickListener(this);

        //setting enter
        gFilePath = this.getIntent().getIntExtra(TAG_FILE_PATH, FILE_PATH_DEVICE);
        // Phone source with no device means offline entry, where the source toggle is hidden and a
        // plain title shows instead. Phone source with a device shows the toggle with the phone
        // side pressed.
        if (gFilePath == FILE_PATH_PHONE && !W18DVToolApi.isDeviceConnected()) {
            isOfflineEnter = true;           //离线状态进入
            btn_file_device.setVisibility(View.GONE);
            btn_file_phone.setVisibility(View.GONE);
            tv_title.setVisibility(View.VISIBLE);
        } else if (gFilePath == FILE_PATH_PHONE && W18DVToolApi.isDeviceConnected()) { //联网状态进入
            btn_file_device.setBackground(getResources().getDrawable(R.drawable.x1_file_top_btn_right_normal));
            btn_file_phone.setBackground(getResources().getDrawable(R.drawable.x1_file_top_btn_left_press));
            btn_download.setVisibility(View.GONE);
            if(W18DVToolApi.isDeviceConnected()){
                btn_share.setVisibility(View.GONE);
            }else {
                btn_share.setVisibility(View.VISIBLE);
            }
        }

        // On a fresh entry, cached thumbnails from an earlier session are dropped. Returning from
        // the viewer skips this because the flag was set to 0.
        if (G_NEED_CLEAN_CACHE == 1) {
            //清除缓存
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }

        // For the device source, the grid stays empty until the delayed refresh broadcast arrives,
        // about 500 ms or more later. Local files are listed synchronously.
        initListView();
        initData();
        gAdapter.setFileDirPath(gPathAlbumLocal);

        //获取数据
        if (gFilePath == FILE_PATH_DEVICE) {
            //连接且是所有文件(设备中) 延时刷新
            gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_DATA,500);
        } else if (gFilePath == FILE_PATH_PHONE) {
            //所有文件 本地
            refreshFileList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterBroadcastReceiver in onStop, so broadcasts are handled only while
        // this screen is resumed or paused.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Neither branch calls super.onKeyDown for the back key, so default back handling does not
        // start. While a page is loading the press is dropped. Otherwise, thumbnail fetching stops
        // and the screen navigates explicitly to the connect or preview screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //加载过程中禁止返回
            if(gIsLoadingList){
                return false;
            }else {
                W18DVToolApi.stopGetThumbs();
                if(isOfflineEnter){
                    Intent intent = new Intent(XPFile2Activity.this, X1ConnectActivity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(XPFile2Activity.this, X1PreviewActivity.class);
                    startActivity(intent);
                }

                finish();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initListView(){
        gGridViewBg = this.findViewById(R.id.gv_file);
        gGridViewBg.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The column count comes from GlobalParams.ALBUM_CNT_PER_LINE, and page size comes
        // separately from ALBUM_CNT_PRE_PAGE.
        gGridViewBg.setNumColumns(GlobalParams.ALBUM_CNT_PER_LINE);

        gAdapter = new XPFileGridViewAdapter(XPFile2Activity.this);
        gGridViewBg.setAdapter(gAdapter);

        gGridViewBg.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = absListView.getLastVisiblePosition();//滚动停止后 最后出现的view的位置
                    int count = absListView.getCount();//view总数
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        gGridViewBg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //选中操作
                GLog.d(TAG, "position:" + position);
                // Position is relative to the current page's adapter list, not to the whole file
                // set.
                onItemClickOption(position);
            }
        });
    }

    private void initData(){
        // Resets paging to page 0 for both sources, so callers that need another page must set it
        // afterward or rely on a saved backup page.
        if (gFilePath == FILE_PATH_DEVICE) {
            gCnt_now = 0;
            gCnt_page = 0;
            gCnt_start = 0;
            gCnt_total = W18DVToolApi.getAllFileCount();
            gCnt_total_page = 0;
            // Rounds up by counting whole pages. With 25 files and 12 per page, the checks are
            // 0<25, 12<25 and 24<25, then 36<25 fails, giving 3 pages. Zero files give 0 pages.
            while (gCnt_total_page * GlobalParams.ALBUM_CNT_PRE_PAGE < gCnt_total) {
                gCnt_total_page++;
            }
            GLog.d(TAG, "initData() cnt total:" + gCnt_total + " total_page:" + gCnt_total_page);

            // The device branch also makes sure the local media folder exists, since downloads and
            // the viewer use this path.
            gPathAlbumLocal = this.getApplication().getExternalCacheDir().getPath()+ File.separator + "media";
            gFileDirAlbumLocal = new File(gPathAlbumLocal);
            if (!gFileDirAlbumLocal.exists()) {
                gFileDirAlbumLocal.mkdirs();
            }

        } else if (gFilePath == FILE_PATH_PHONE) {
            //手机中数据
            gCnt_now = 0;
            gPathAlbumLocal = this.getApplication().getExternalCacheDir().getPath()+ File.separator + "media";
            gFileDirAlbumLocal = new File(gPathAlbumLocal);
            if (!gFileDirAlbumLocal.exists()) {
                gFileDirAlbumLocal.mkdirs();
            }
            File[] listFiles = gFileDirAlbumLocal.listFiles();
            // A null result from listFiles, such as for an unreadable folder, is treated as an
            // empty folder.
            int length = listFiles == null ? 0 : listFiles.length;
            GLog.d(TAG, "local files length:" + length);
            gArrayAllFiles = new JSONArray();

            try {
                // Walks the listing backwards, so entries appear in reverse of the order
                // File.listFiles returned.
                for(int i = length-1;i>=0;i--) {
                    File file = listFiles[i];
                    JSONObject jobj = new JSONObject();
                    jobj.put("name", file.getName());
                    // Matching is a substring test on the upper-cased whole name, not only on the
                    // extension. A name containing both "MP4" and "JPG" counts as video because
                    // that test runs first. A companion such as "clip.sec" matches neither test
                    // and is skipped.
                    if (file.getName().toUpperCase().contains("MP4")) {
                        jobj.put("type", "video");
                        // The companion path swaps the text "mp4", in any case, for "sec". For
                        // example, "clip.mp4" looks for "clip.sec" in the same folder.
                        String secPath = gPathAlbumLocal + File.separator + file.getName().replaceAll("(?i)mp4", "sec");
                        File secFile = new File(secPath);
                        if(secFile.exists()){
                            jobj.put("url_sec_video",secPath);
                        }
                    }else if(file.getName().toUpperCase().contains("JPG")){
                        jobj.put("type", "photo");
                    }else {
                        continue;
                    }

                    // The full path stored as "url" is what deletion and sharing later open as a
                    // File.
                    jobj.put("url", gPathAlbumLocal + File.separator + file.getName());
                    GLog.d("[" + i + "]file:" + jobj.getString("url"));
                    gArrayAllFiles.put(jobj);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Counts only the kept MP4 and JPG entries, so other files in the folder never affect
            // paging.
            gCnt_total = gArrayAllFiles.length();

            gCnt_now = 0;
            gCnt_page = 0;
            gCnt_start = 0;
            gCnt_total_page = 0;
            while (gCnt_total_page * GlobalParams.ALBUM_CNT_PRE_PAGE < gCnt_total) {
                gCnt_total_page++;
            }
        }
    }

    /**
     * 不足cnt 返回全部
     *
     * @param cnt 想要获取的file列表的个数
     */
    private JSONArray getFilesByLength(int cnt) {
        // When cnt covers the whole list, the gArrayAllFiles instance itself is returned, not a
        // copy. A smaller cnt copies the first cnt entries. With 5 entries, cnt 3 yields entries 0
        // to 2 and cnt 9 yields the original array.
        if (cnt >= gArrayAllFiles.length()) {
            return gArrayAllFiles;
        } else {
            JSONArray array = new JSONArray();
            for (int i = 0; i < cnt; i++) {
                try {
                    Object obj = gArrayAllFiles.get(i);
                    array.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
            return array;
        }
    }

    private JSONArray getFilesWithIndexAndLength(int startIndex, int cnt) {
        JSONArray array = new JSONArray();
        int length = gArrayAllFiles.length();
        // Scans from index 0, skipping entries before startIndex, and stops once cnt entries are
        // collected. With 25 entries, startIndex 24 and cnt 12, one entry is returned. A
        // startIndex past the end returns an empty array.
        for (int i = 0; i < length; i++) {
            try {
                if (i >= startIndex) {
                    Object obj = gArrayAllFiles.get(i);
                    array.put(obj);
                }
                if (array.length() >= cnt) {
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return array;
    }

    private void refreshFileList() {
        GLog.d(TAG, "refreshFileList() gCnt_total_page=" + gCnt_total_page + " gCnt_page:" + gCnt_page + " gCnt_total_page:" + gCnt_total_page);
        // The label updates even when the load below is skipped. Page 0 of 3 shows "1/3", and no
        // pages shows "0/0".
        tv_page.setText("" + (gCnt_total_page == 0 ? 0 : (gCnt_page + 1)) + "/" + gCnt_total_page);

        if (gIsLoadingList) {
            //自动刷新过程中 操作屏蔽
            GLog.d(TAG, "refreshFileList() gIsLoadingList==true return~~~");
            return;
        }

        gIsLoadingList = true;

        if (gFilePath == FILE_PATH_DEVICE) {
            GLog.d(TAG, "last time device page:" + G_BACKUP_PAGE_CNT_DEVICE);
            // A page saved before leaving is clamped to the current page range. A saved 4 with 3
            // pages becomes 2, and with 0 pages the -1 result is raised to 0. The value is then
            // consumed.
            if (G_BACKUP_PAGE_CNT_DEVICE != -1) {
                if (G_BACKUP_PAGE_CNT_DEVICE >= gCnt_total_page) {
                    G_BACKUP_PAGE_CNT_DEVICE = gCnt_total_page - 1;
                    if (G_BACKUP_PAGE_CNT_DEVICE < 0) {
                        G_BACKUP_PAGE_CNT_DEVICE = 0;
                    }
                }
                gCnt_page = G_BACKUP_PAGE_CNT_DEVICE;
                G_BACKUP_PAGE_CNT_DEVICE = -1;
                tv_page.setText("" + (gCnt_total_page == 0 ? 0 : gCnt_page + 1) + "/" + gCnt_total_page);
            }

            // Every branch posts MSG_LOADING_LIST_END, which is the only place gIsLoadingList is
            // cleared after a load.
            if (gCnt_total == 0) {
                GLog.d(TAG, "no files");
                showToast(getString(R.string.empty_floder));
                gAdapter.setgListFile(null);
                gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
            } else {
                //可能在刷新过程中 操作了界面 只能是映射task --- 需要target page 还要start index
                gCnt_start = gCnt_page * GlobalParams.ALBUM_CNT_PRE_PAGE;
                // The device API returns the page directly from the start index and page size, so
                // only the current page is transferred.
                JSONArray files = W18DVToolApi.getFilesOrderByTimeIndexAndLength(gCnt_start, GlobalParams.ALBUM_CNT_PRE_PAGE);
                gCnt_now = files.length();
                gAdapter.setgListFile(files);
                gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
                GLog.d(TAG, "files - data \n " + files.toString());
            }
        } else if (gFilePath == FILE_PATH_PHONE) {
            if (G_BACKUP_PAGE_CNT_PHONE != -1) {
                if (G_BACKUP_PAGE_CNT_PHONE >= gCnt_total_page) {
                    G_BACKUP_PAGE_CNT_PHONE = gCnt_total_page - 1;
                    if (G_BACKUP_PAGE_CNT_PHONE < 0) {
                        G_BACKUP_PAGE_CNT_PHONE = 0;
                    }
                }
                gCnt_page = G_BACKUP_PAGE_CNT_PHONE;
                G_BACKUP_PAGE_CNT_PHONE = -1;
                tv_page.setText("" + (gCnt_total_page == 0 ? 0 : gCnt_page + 1) + "/" + gCnt_total_page);
            }
            if (gCnt_total == 0) {
                GLog.d(TAG, "no files");
                showToast(getResources().getString(R.string.empty_floder));
                gAdapter.setgListFile(null);
                gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
            } else {
                //可能在刷新过程中 操作了界面 只能是映射task --- 需要target page 还要start index
                gCnt_start = gCnt_page * GlobalParams.ALBUM_CNT_PRE_PAGE;
                // The local source slices the prebuilt gArrayAllFiles. On the last page this may
                // return fewer than a full page, which sets gCnt_now accordingly.
                JSONArray files = getFilesWithIndexAndLength(gCnt_start, GlobalParams.ALBUM_CNT_PRE_PAGE);
                gCnt_now = files.length();
                gAdapter.setgListFile(files);
                gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                gHandler.sendEmptyMessageDelayed(MSG_LOADING_LIST_END, 1000);
            }
        }
    }

    private void onItemClickOption(int position) {
        GLog.d(TAG,"onItemClickOption() position:"+position);
        if (isEdit) {
            //操作多选
            int oindex = gAdapter.addFileSelected(position);
            tv_page.setText(oindex + "/" + gCnt_now + " " + getResources().getString(R.string.select_count));
            if (oindex >= gCnt_now) {
                btn_select_all.setText(getResources().getString(R.string.select_none));
            } else {
                btn_select_all.setText(getResources().getString(R.string.select_all));
            }
        } else {
            //全屏
            W18DVToolApi.stopGetThumbs();
            // Keeps ImageLoader caches for the return trip and saves the current page, so
            // refreshFileList on re-entry reopens the same page.
            G_NEED_CLEAN_CACHE = 0;//禁止清除缓存

            if (gFilePath == FILE_PATH_DEVICE) {
                G_BACKUP_PAGE_CNT_DEVICE = gCnt_page;
            } else if (gFilePath == FILE_PATH_PHONE) {
                G_BACKUP_PAGE_CNT_PHONE = gCnt_page;
            }

            // The viewer receives the page data through its static fields, so these must be set
            // before startActivity.
            X1ShowPhotoActivity.gListFile = gAdapter.getgListFile();
            X1ShowPhotoActivity.gListFileSelected = gAdapter.getgListFileSelected();
            X1ShowPhotoActivity.gPathDirLocal = this.gPathAlbumLocal;
            X1ShowPhotoActivity.gFilePath = this.gFilePath;

            Intent intent = new Intent();
            intent.putExtra(X1ShowPhotoActivity.TAG_INDEX, position);
            intent.putExtra("photo_showselect", false);
            intent.setClass(this, X1ShowPhotoActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void refreshEdit() {
        // Leaving edit mode clears the selection and restores the page label. Entering it shows
        // "0/gCnt_now" in the label and resets the select-all text.
        if (isEdit) {
            isEdit = false;
            btn_select_all.setVisibility(View.GONE);
            tv_page.setText("" + (gCnt_total_page == 0 ? 0 : gCnt_page + 1) + "/" + gCnt_total_page);
            tv_page.setBackground(getResources().getDrawable(R.color.transparent));
            btn_edit.setBackground(getResources().getDrawable(R.drawable.x1_file_edit));
            gAdapter.setEdit(false);
            gAdapter.cleargSelectedInfo();
        } else {
            isEdit = true;
            btn_select_all.setText(getResources().getString(R.string.select_all));
            btn_select_all.setVisibility(View.VISIBLE);
            tv_page.setText("0/" + gCnt_now + " " + getResources().getString(R.string.select_count));
            tv_page.setBackground(getResources().getDrawable(R.color.color_main));
            btn_edit.setBackground(getResources().getDrawable(R.drawable.x1_file_edit_cancel));
            gAdapter.setEdit(true);
        }
    }

    private void onClickFilePhone() {
        // Ignored when the phone source is already active or a load is running. Any edit mode is
        // exited first so the selection does not carry over.
        if (gFilePath == FILE_PATH_PHONE)
            return;
        if (gIsLoadingList)
            return;
        if (isEdit) {
            refreshEdit();
        }
        showLoadingDialog();
        gFilePath = FILE_PATH_PHONE;
        btn_file_device.setBackground(getResources().getDrawable(R.drawable.x1_file_top_btn_right_normal));
        btn_file_phone.setBackground(getResources().getDrawable(R.drawable.x1_file_top_btn_left_press));
        btn_download.setVisibility(View.GONE);
        if(W18DVToolApi.isDeviceConnected()){
            btn_share.setVisibility(View.GONE);
        }else {
            btn_share.setVisibility(View.VISIBLE);
        }
        // Clears the grid and the per-name thumbnail info before the local list is rebuilt. The
        // loading dialog shown above is closed by MSG_LOADING_LIST_END.
        gAdapter.setgListFile(null);
        gAdapter.clearExtInfo();
        gAdapter.cleargSelectedInfo();

        initData();
        W18DVToolApi.stopGetThumbs();
        refreshFileList();
    }

    /**
     * Unlike the phone switch, no page is loaded here. The grid is filled when the refresh
     * broadcast leads to MSG_REFRESH_FILE_SYS_SUCC, and the loading dialog stays until then or
     * until a failure.
     */
    private void onClickFileDevice() {
        if (gFilePath == FILE_PATH_DEVICE)
            return;
        if (gIsLoadingList)
            return;
        if (isEdit) {
            refreshEdit();
        }

        showLoadingDialog();
        gFilePath = FILE_PATH_DEVICE;
        btn_file_device.setBackground(getResources().getDrawable(R.drawable.x1_file_top_btn_right_press));
        btn_file_phone.setBackground(getResources().getDrawable(R.drawable.x1_file_top_btn_left_normal));
        btn_share.setVisibility(View.GONE);
        btn_download.setVisibility(View.VISIBLE);
        gAdapter.setgListFile(null);
        gAdapter.clearExtInfo();
        gAdapter.cleargSelectedInfo();
        initData();
        W18DVToolApi.stopGetThumbs();
        W18DVToolApi.refreshFileData();
    }

    private void onClickPageNxt() {
        GLog.d(TAG, "");
        if (gCnt_total_page == 0) return;
        // Only moves while a later page exists. With 3 pages on page 2, 2+1<3 fails and nothing
        // happens.
        if (gCnt_page + 1 < gCnt_total_page) {
            if (gIsLoadingList) return;
            gCnt_page++;
            gAdapter.cleargSelectedInfo();
            W18DVToolApi.stopGetThumbs();
            refreshFileList();
        }
    }

    private void onClickPagePre() {
        GLog.d(TAG, "");
        if (gCnt_total_page == 0) return;
        // Only moves when not already on page 0. The selection is cleared because it belongs to
        // the page being left.
        if (gCnt_page - 1 >= 0) {
            if (gIsLoadingList) return;
            gCnt_page--;
            gAdapter.cleargSelectedInfo();
            W18DVToolApi.stopGetThumbs();
            refreshFileList();
        }
    }

    private void onClickPageHead() {
        GLog.d(TAG, "");
        if (gCnt_total_page == 0) return;
        // A jump to the first page happens only when not already there, avoiding a needless
        // reload.
        if (gCnt_page != 0) {
            if (gIsLoadingList) return;
            gCnt_page = 0;
            gAdapter.cleargSelectedInfo();
            W18DVToolApi.stopGetThumbs();
            refreshFileList();
        }
    }

    private void onClickPageTail() {
        GLog.d(TAG, "");
        if (gCnt_total_page == 0) return;
        // Jumps to the last page, gCnt_total_page minus one, only when not already on it.
        if (gCnt_page + 1 < gCnt_total_page) {
            if (gIsLoadingList) return;
            gCnt_page = gCnt_total_page - 1;
            gAdapter.cleargSelectedInfo();
            W18DVToolApi.stopGetThumbs();
            refreshFileList();
        }
    }

    private void goToPage(int index) {
        GLog.d(TAG, "goToPage() index:" + index + " now:" + gCnt_page + " total:" + gCnt_total_page);
        if (gCnt_total_page == 0) return;
        // The index is used directly as the zero-based page, matching showSetPagerDialog, which
        // preselects gCnt_page. A same-page pick does nothing.
        if (gCnt_page == index) return;
        if (gIsLoadingList) return;
        gCnt_page = index;
        gAdapter.cleargSelectedInfo();
        W18DVToolApi.stopGetThumbs();
        refreshFileList();
    }

    /**
     * 等待缩略图全部返回 超时3分钟 之后消除loading
     */
    private void handleWaitThumbReturn() {
        // Polls once per second on a background thread and posts MSG_LOADING_DISMISS instead of
        // touching the dialog here. An interrupt ends the thread with a RuntimeException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int tryCnt = 0;
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    Map<String, JSONObject> fileExt = gAdapter.getgListFileExt();
                    // Keeps waiting while the thumbnail map is empty or smaller than the current
                    // page count. After 180 one-second tries it dismisses anyway. For example, 12
                    // files on the page need 12 map entries.
                    if (fileExt == null || fileExt.size() <= 0 || fileExt.size() < gCnt_now) {
                        tryCnt++;
                        if (tryCnt >= 180) { //超时3分钟
                            gHandler.sendEmptyMessage(MSG_LOADING_DISMISS);
                            break;
                        }
                    } else {
                        gHandler.sendEmptyMessage(MSG_LOADING_DISMISS);     //全部缩略图返回
                        break;
                    }
                }
            }
        }).start();
    }

    private void showConfirmDeleteDialog() {
        // Any existing confirm dialog is closed and replaced, so only one is ever referenced.
        if (gConfirmDialog != null) {
            if (gConfirmDialog.isShowing()) {
                gConfirmDialog.dismiss();
            }
            gConfirmDialog = null;
        }
        gConfirmDialog = new ConfirmDialog(XPFile2Activity.this, R.style.normal_dialog);
        gConfirmDialog.setTitleTxt(getResources().getString(R.string.tips));
        gConfirmDialog.setContentTxt(getResources().getString(R.string.makesure_delete));
        gConfirmDialog.setConfirmText(getResources().getString(R.string.yes));
        gConfirmDialog.setCancelText(getResources().getString(R.string.no));
        gConfirmDialog.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmDialog();
            }
        });
        gConfirmDialog.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmDialog();
                // Deletion starts through the handler rather than directly, after the dialog has
                // been dismissed.
                gHandler.sendEmptyMessage(MSG_HANDLE_DEL_OPTION);
            }
        });
        gConfirmDialog.show();
    }

    private void dismissConfirmDialog() {
        if (gConfirmDialog != null) {
            if (gConfirmDialog.isShowing()) {
                gConfirmDialog.dismiss();
            }
            gConfirmDialog = null;
        }
    }

    private void deleteFileInit() {
        showLoadingDialog();
        gCnt_del_index = 0;
        // The total is fixed from the selection at start. Each step then reads the selected entry
        // at gCnt_del_index.
        gCnt_del_total = gAdapter.getSelectedCnt();
        gIsDeleting = true;
        startDeleteFiles();
    }

    private void startDeleteFiles() {
        // Processes one selected entry per call, and deleteNxtFile schedules the next call 800 ms
        // later. With 3 selected, entries 0, 1 and 2 go at about 0, 800 and 1600 ms, and at 2400
        // ms the index equals 3 and the end branch runs.
        if (gCnt_del_index >= gCnt_del_total) {
            //delete end
            if (gFilePath == FILE_PATH_DEVICE) {
                // Device deletions finish through the refresh broadcast. With gIsDeleting still
                // true, the receiver calls deleteEnd. Local deletions end directly.
                gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_DATA,100);    //延时刷新设备文件
            } else if (gFilePath == FILE_PATH_PHONE) {
                gHandler.sendEmptyMessage(MSG_DELET_FILE_END);
            }
        } else {
            try {
                if (gFilePath == FILE_PATH_DEVICE) {
                    JSONObject jobj = gAdapter.getgListFileSelected().get(gCnt_del_index);
                    String name = jobj.getString("name");
                    // The device is asked to delete by "dev_path" when the entry has one,
                    // otherwise by "name".
                    if(jobj.has("dev_path")){
                        name = jobj.getString("dev_path");
                    }
                    GLog.d(TAG,"deleteDevFile 111 name:"+name);
                    W18DVToolApi.deleteDevFile(name);
                    deleteNxtFile();
                    // The count in the toast is already incremented. After the first file, with 3
                    // selected, it reads "(1/3)".
                    showToast(getResources().getString(R.string.deleting) + "(" + gCnt_del_index + "/" + gCnt_del_total + ")");
                } else if (gFilePath == FILE_PATH_PHONE) {
                    JSONObject jobj = gAdapter.getgListFileSelected().get(gCnt_del_index);
                    String path = jobj.getString("url");
                    File file = new File(path);
                    file.delete();
                    deleteNxtFile();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteNxtFile() {
        gCnt_del_index++;
        GLog.d(TAG, "deleteNxtFile: " + gCnt_del_index);
        gHandler.sendEmptyMessageDelayed(MSG_DELETE_NXT_FILE, 800);     //延时删除下一个文件
    }

    private void deleteEnd() {
        // Leaves edit mode, which clears the selection, then rebuilds counts and reloads. Because
        // initData resets gCnt_page, the grid returns to page 0. The flag is cleared last, so
        // later refresh broadcasts reload normally.
        gAdapter.refreshMapLocalFileSize2Name();
        refreshEdit();
        initData();
        refreshFileList();
        gIsDeleting = false;
    }

    private void shareFiles(){
        // Callers reach this only with at least one selected file, which the single-file branch
        // below relies on with uriList.get(0).
        int count = gAdapter.getSelectedCnt();
        ArrayList<Uri> uriList = new ArrayList<Uri>();
        try {
            for (int i = 0; i < count; i++) {
                JSONObject jobj = gAdapter.getgListFileSelected().get(i);
                String path = jobj.getString("url");
                File file = new File(path);
                Uri uri;
                // From Android N on, content URIs from GlobalParams are used, picking the video
                // helper when the lowercase name contains "mp4". Older versions use plain file
                // URIs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String fileName = file.getName();
                    if(fileName.toLowerCase().contains("mp4")){
                        uri= GlobalParams.getVideoContentUri(this, file);
                    }else {
                        uri = GlobalParams.getImageContentUri(this, file);
                    }
                } else {
                    uri = Uri.fromFile(file);
                }
                uriList.add(uri);
            }
            GLog.d(TAG,"uris:"+uriList);
            boolean isArray = uriList.size()>1;

            Intent intent = new Intent(isArray? Intent.ACTION_SEND_MULTIPLE:Intent.ACTION_SEND);
            if (isArray) {
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            } else {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
            }

            startActivity(Intent.createChooser(intent, "share"));
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private String getMIMEType(File file) {
        String type;
        String name = file.getName();
        String end = name.substring(name.lastIndexOf(".") + 1,
                name.length()).toLowerCase();
        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
            type = "audio";
        } else if (end.equals("3gp") || end.equals("mp4")) {
            type = "video";
        } else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
            type = "image";
        } else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*";
        }
        if (end.equals("apk")) {
            return type;
        } else {
            return type + "/*";
        }
    }

    /**
     * 初始化下载参数
     */
    private void downloadInit() {
        //get thumb path  --- 去除没有缩略图的数据
        GLog.d(TAG);
        // Keeps only selected entries whose name has thumbnail info in the adapter's map, building
        // two arrays in matching order. With 3 selected and info for 2, both strings hold 2
        // entries. A JSON error leaves both as empty strings.
        String list = "";
        String listExt = "";
        List<JSONObject> listFileSelected = gAdapter.getgListFileSelected();
        Map<String, JSONObject> listFileExt = gAdapter.getgListFileExt();
        int size = listFileSelected.size();
        try {
            JSONArray arr = new JSONArray();
            JSONArray arrExt = new JSONArray();
            for(int i=0;i<size;i++){
                JSONObject jobj = listFileSelected.get(i);
                String name = jobj.getString("name");
                if(listFileExt!=null&&listFileExt.containsKey(name)){
                    JSONObject jobjExt = listFileExt.get(name);
                    arr.put(jobj);
                    arrExt.put(jobjExt);
                }
            }

            list = arr.toString();
            listExt = arrExt.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The download screen finishes this one, so the cache flag is reset and the device page
        // saved for the next entry.
        G_NEED_CLEAN_CACHE = 1;
        if (gFilePath == FILE_PATH_DEVICE) {
            G_BACKUP_PAGE_CNT_DEVICE = gCnt_page;
        }

        Intent intent = new Intent(XPFile2Activity.this, X1DownloadActivity.class);
        intent.putExtra("pathAlbum",gPathAlbumLocal);
        intent.putExtra("list",list);
        intent.putExtra("listExt",listExt);
        startActivity(intent);
        this.finish();
    }

    private void showToast(String cont){
        // Posting through the handler lets this be called from any thread. The MSG_SHOW_TOAST case
        // reads only obj.
        Message msg = gHandler.obtainMessage();
        msg.what = MSG_SHOW_TOAST;
        msg.obj = cont;
        msg.arg1 = -1;
        gHandler.sendMessage(msg);
    }

    private void showLoadingDialog() {
        // Any current dialog is closed before a new non-cancelable one is created, so repeated
        // calls never stack dialogs.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void dismissLoadingDialog() {
        // Dropping a queued MSG_LOADING_DISMISS, such as one posted by the thumbnail wait thread,
        // stops it from later closing a dialog shown after this call.
        if (gHandler.hasMessages(MSG_LOADING_DISMISS)) {
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showSetPagerDialog(int cur,int length){
        GLog.d(TAG,"showSetPagerDialog() cur:"+cur+" max:"+length);
        if (gPagerDialog != null) {
            gPagerDialog = null;
        }
        gPagerDialog = new SetPageParamSelectDialog(XPFile2Activity.this, R.style.normal_dialog);
        JSONArray arr = new JSONArray();
        // Labels are 1-based, "1" to "length", while cur is the zero-based page used as the
        // preselected position.
        for(int i = 1;i<=length;i++){
            arr.put(""+i);
        }
        gPagerDialog.setLstParams(arr);
        gPagerDialog.setIndexSelected(cur);
        gPagerDialog.setTitleText(getResources().getString(R.string.page_go_to));
        gPagerDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String params, int index) {
                GLog.d(TAG,"showSetPagerDialog respSelectedIndex tag:"+params+" index:"+index);
                goToPage(index);
                dismissSetPagerDialog();
            }
        });
        gPagerDialog.show();
    }


    private void dismissSetPagerDialog(){
        // The reference is cleared only when the dialog was showing. showSetPagerDialog replaces
        // it either way.
        if (gPagerDialog != null) {
            if (gPagerDialog.isShowing()) {
                gPagerDialog.dismiss();
                gPagerDialog = null;
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        // The null check makes repeated calls from onStop and the loss handlers harmless. Nulling
        // lets registerBroadcastReceiver build a fresh receiver later.
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }


    private void registerBroadcastReceiver() {

        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries a JSON string in "rtnMsg" whose int "type" selects
                    // the case. A parse error is logged and the message ignored.
                    String stringExtra = intent.getStringExtra("rtnMsg");
                    try {
                        int type;
                        JSONObject jsonObject = new JSONObject(stringExtra);
                        type = jsonObject.getInt("type");
                        switch (type) {
                            case 52995: { //文件系统刷新成功
                                // During a device deletion, this success marks the deletion as
                                // done. Otherwise the list reload is posted 100 ms later through
                                // MSG_REFRESH_FILE_SYS_SUCC.
                                if (gIsDeleting) {
                                    //删除完成 刷新列表
                                    deleteEnd();
                                } else {
                                    gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_SYS_SUCC,100);
                                }
                            }
                            break;
                            case 8196:
                            case 49163:{
                                //在线模式设备掉线
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST);
                            }break;
                            case 49162: //TF卡插拔
                            {

                                gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
                            }break;
                            case 53000: { //模式切换
                                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                                GLog.d(TAG, "now mode:" + curMode);
                            }
                            break;
                            case 52996:{ //文件系统刷新失败
                                    gHandler.sendEmptyMessage(MSG_REFRESH_FILE_SYS_FAIL);
                            }break;
                            case 52999: {
                                //刷新数据 有缩略图 更新一次列表
                                String name = jsonObject.getString("name");
                                String url = jsonObject.getString("thumburl");
                                GLog.d(TAG, "W18_TYPE_REFRESH_FILE_THUMB - name:" + name + " url:" + url + " strSize:" + jsonObject.getString("size"));

                                // Thumbnails whose URL contains "320x180" are dropped here. They
                                // never enter the adapter's map, so they count neither for the
                                // download filter nor for the thumbnail wait.
                                if(url.contains("320x180"))
                                    break;

                                // The info is keyed by file name, the same key downloadInit looks
                                // up when pairing selected files with their info.
                                gAdapter.addFileExt(name, jsonObject);
                                gHandler.sendEmptyMessage(MSG_REFRESH_LIST);
                            }
                            break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GLog.d(TAG, stringExtra);
                }
            };
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("W18RTNMSG");
        // On O and later, the flag-taking overload is used with RECEIVER_NOT_EXPORTED. Earlier
        // versions use the plain overload. Both listen only for "W18RTNMSG".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            XPFile2Activity.this.registerReceiver(gBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            XPFile2Activity.this.registerReceiver(gBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_page) {
            // In edit mode the label shows the selection count, so the page picker is not offered.
            if(isEdit)return;
            showSetPagerDialog(gCnt_page,gCnt_total_page);
        } else if (id == R.id.btn_retry) {
            // Retry is blocked while editing, loading or deleting, and re-requests device data
            // after 500 ms under a fresh loading dialog.
            if (isEdit) return;
            if (gIsLoadingList) return;
            if (gIsDeleting) return;
            btn_retry.setVisibility(View.GONE);
            showLoadingDialog();
            gHandler.sendEmptyMessageDelayed(MSG_REFRESH_FILE_DATA,500);
        } else if (id == R.id.btn_select_all) {
            if (isEdit) {
                //可操作
                if (gAdapter.getSelectedCnt() < gCnt_now) {
                    int on = gAdapter.selectAll();
                    tv_page.setText(on + "/" + gCnt_now + " " + getResources().getString(R.string.select_count));
                    if (on == gCnt_now) {
                        btn_select_all.setText(getResources().getString(R.string.select_none));
                    }
                } else {
                    int on = gAdapter.selectNone();
                    tv_page.setText(on + "/" + gCnt_now + " " + getResources().getString(R.string.select_count));
                    btn_select_all.setText(getResources().getString(R.string.select_all));
                }
            }
        } else if (id == R.id.btn_back) {
            if(gIsLoadingList)
                return;
            // Leaving normally resets the cache flag, so the next entry starts with cleared
            // thumbnail caches.
            G_NEED_CLEAN_CACHE = 1;
            W18DVToolApi.stopGetThumbs();
            if(isOfflineEnter){
                Intent intent = new Intent(XPFile2Activity.this, X1ConnectActivity.class);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(XPFile2Activity.this, X1PreviewActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (id == R.id.btn_edit) {
            refreshEdit();
        } else if (id == R.id.btn_download) {
            //only count not null
            if(!isEdit){
                //切入编辑模式
                refreshEdit();
            }else {
                if(gAdapter!=null && gAdapter.getSelectedCnt()>0){
                    downloadInit();
                }
            }
        } else if (id == R.id.btn_share) {
            //only count not null
            if(!isEdit){
                //切入编辑模式
                refreshEdit();
            }else {
                if(gAdapter!=null && gAdapter.getSelectedCnt()>0){
                    // With a device connected, only a toast is posted. Sharing runs only when no
                    // device is connected.
                    if(W18DVToolApi.isDeviceConnected()){
                        showToast("");

                    }else{
                        //分享
                        shareFiles();
                    }
                }
            }
        } else if (id == R.id.btn_delete) {
            if (!isEdit) {
                refreshEdit();
            } else {
                if (gAdapter != null && gAdapter.getSelectedCnt() > 0) {
                    GLog.d(TAG, " onclick btn delete ~~~");
                    // Deletion runs only after the confirm dialog's yes button posts
                    // MSG_HANDLE_DEL_OPTION.
                    showConfirmDeleteDialog();
                }
            }
        } else if (id == R.id.btn_file_phone) {
            onClickFilePhone();
        } else if (id == R.id.btn_file_device) {
            onClickFileDevice();
        } else if (id == R.id.btn_page_head) {
            onClickPageHead();
        } else if (id == R.id.btn_page_pre) {
            onClickPagePre();
        } else if (id == R.id.btn_page_nxt) {
            onClickPageNxt();
        } else if (id == R.id.btn_page_tail) {
            onClickPageTail();
        }
    }
}
