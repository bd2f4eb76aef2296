/*
 * Connect shows a spinner that cannot be cancelled and asks W18DVToolApi to connect; the answer
 * arrives as a W18RTNMSG broadcast whose JSON rtnMsg type decides what happens. The receiver
 * exists only between onResume and onPause, so answers that arrive while the screen is paused are
 * not seen, and onPause also drops the spinner. Album skips the camera and opens the file screen
 * on the phone's own files. Both routes finish this screen, so Back does not lead to it again.
 */
package com.raldadex.view.connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.widget.LoadingDialog;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.file.XPFile2Activity;
import com.raldadex.view.preview.X1PreviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: connects to the camera and opens the preview, or opens the phone's album offline.
 */
public class X1ConnectActivity extends Activity implements View.OnClickListener {

    private final String TAG = "X1ConnectActivity";

    private TextView tv_state;
    private LoadingDialog dialog;
    private BroadcastReceiver gBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x1_connect);
        tv_state = findViewById(R.id.tv_state);
        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.btn_album).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on each resume and paired with the unregister in onPause.
        gBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A message that is not JSON, or has no integer type, is printed and otherwise
                    // ignored.
                    int type = new JSONObject(intent.getStringExtra("rtnMsg")).getInt("type");
                    if (type == 8193) {//已连接
                        dismissLoadingDialog();
                        startActivity(new Intent(X1ConnectActivity.this, X1PreviewActivity.class));
                        finish();
                    } else if (type == 8194) {//连接失败
                        // The spinner goes on either answer; any other type leaves it showing.
                        dismissLoadingDialog();
                        tv_state.setText(R.string.connect_fail);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Not exported, so only broadcasts sent from inside the app reach it.
        registerReceiver(gBroadcastReceiver, new IntentFilter("W18RTNMSG"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gBroadcastReceiver);
        dismissLoadingDialog();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_connect) {
            GLog.d(TAG, "connect");
            tv_state.setText(R.string.connecting);
            dialog = new LoadingDialog(this, R.style.normal_dialog);
            // Back cannot close the spinner; only an answer or leaving the screen removes it.
            dialog.setCancelable(false);
            dialog.show();
            W18DVToolApi.connectDevice();
        } else if (v.getId() == R.id.btn_album) {
            Intent intent = new Intent(this, XPFile2Activity.class);
            intent.putExtra(XPFile2Activity.TAG_FILE_PATH, XPFile2Activity.FILE_PATH_PHONE);
            startActivity(intent);
            finish();
        }
    }

    private void dismissLoadingDialog() {
        // Clearing the field makes a second call, for example an answer followed by onPause, do
        // nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
