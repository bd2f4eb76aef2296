/*
 * onCreate builds a queue from the list and listExt JSON extras, then next starts one W18DVToolApi
 * download at a time into pathAlbum. The activity is its own download listener: success or failure
 * calls advance, which posts to the UI thread, moves index on and starts the next entry, while
 * progress only moves the bar. index names the file in flight, and that is the name cancel passes
 * on. When the queue runs out or a cancel is answered, done opens the camera's file list and
 * finishes.
 */
package com.raldadex.view.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.GlobalParams;
import com.dv2.util.ToastUtil;
import com.weapons18.api.W18DLToolCallbackListener;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.file.XPFile2Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the chosen camera files, and each video's .sec companion, into the phone's album one
 * after another, then goes back to the camera's file list. Cancel stops at once.
 */
public class X1DownloadActivity extends Activity implements W18DLToolCallbackListener {

    private String pathAlbum;
    /** name, url and size of each file to fetch */
    private final List<String[]> queue = new ArrayList<>();
    private int index = 0;
    /**
     * Set by cancel and checked in next, so a success that races the cancel still ends the run
     * instead of starting another file.
     */
    private boolean cancelled = false;

    private TextView tv_name;
    private TextView tv_progress;
    private ProgressBar pb_download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x1_download);
        tv_name = findViewById(R.id.tv_name);
        tv_progress = findViewById(R.id.tv_progress);
        pb_download = findViewById(R.id.pb_download);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        pathAlbum = getIntent().getStringExtra("pathAlbum");
        try {
            JSONArray list = new JSONArray(getIntent().getStringExtra("list"));
            JSONArray listExt = new JSONArray(getIntent().getStringExtra("listExt"));
            for (int i = 0; i < list.length(); i++) {
                JSONObject file = list.getJSONObject(i);
                String name = file.getString("name");
                // Entry i of list and entry i of listExt must describe the same file; the size
                // stays empty when listExt has none.
                queue.add(new String[] {name, file.getString("url"), listExt.getJSONObject(i).optString("size")});
                String secUrl = file.optString("url_sec_video");
                if (!"".equals(secUrl)) {
                    // The companion is queued right after its video, so A001.mp4 is followed by
                    // A001.sec; its empty size hides the size text.
                    queue.add(new String[] {name.replace("mp4", "sec"), secUrl, ""});
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops queue building there; whatever was already queued is still
            // downloaded.
            e.printStackTrace();
        }
        next();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through cancel instead of the default handling, so the screen is left only
        // through done.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void next() {
        if (cancelled || index >= queue.size()) {
            done();
            return;
        }
        String[] file = queue.get(index);
        String size = file[2];
        // 1536 shows as name (1.50K); any non-empty size must parse as a number.
        tv_name.setText("".equals(size) ? file[0] : file[0] + " (" + GlobalParams.fileSizeLongToString(Long.parseLong(size)) + ")");
        // Shows the position among all queued entries, for example 2/5 for the second of five.
        tv_progress.setText(getString(R.string.downloading) + " " + (index + 1) + "/" + queue.size());
        pb_download.setProgress(0);
        W18DVToolApi.downloadFile(file[0], file[1], pathAlbum, this);
    }

    private void cancel() {
        cancelled = true;
        // With a file in flight, its download is cancelled and downloadCancelRtn ends the screen;
        // past the end of the queue, done runs at once.
        if (index < queue.size()) {
            W18DVToolApi.cancelDownload(queue.get(index)[0]);
        } else {
            done();
        }
    }

    private void done() {
        // Stops a second done, for example a late cancel answer after the queue has already
        // finished.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, XPFile2Activity.class);
        intent.putExtra(XPFile2Activity.TAG_FILE_PATH, XPFile2Activity.FILE_PATH_DEVICE);
        startActivity(intent);
        finish();
    }

    /** Each answer moves on to the next file on the main thread. */
    private void advance(final boolean failed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed file is reported and skipped, and the queue goes on with the next one.
                if (failed) {
                    ToastUtil.showToast(X1DownloadActivity.this, getString(R.string.download_fail));
                }
                index++;
                next();
            }
        });
    }

    @Override
    public void downloadStartRtn(String fileName) {
    }

    @Override
    public void downloadProgressRtn(String fileName, final float percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The percent is truncated, so 99.9 shows as 99.
                pb_download.setProgress((int) percent);
            }
        });
    }

    @Override
    public void downloadSpeedRtn(String fileName, long bytesPerSecond) {
    }

    @Override
    public void downloadSuccessRtn(String fileName, String localPath) {
        advance(false);
    }

    @Override
    public void downloadFailRtn(String fileName) {
        advance(true);
    }

    @Override
    public void downloadCancelRtn(String fileName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A cancel ends the whole run and leaves the remaining files undownloaded.
                done();
            }
        });
    }
}
