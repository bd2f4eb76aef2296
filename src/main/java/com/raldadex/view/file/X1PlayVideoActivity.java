/*
 * Takes video_name and video_path from the intent, shows the name and starts playback as soon as
 * the VideoView has prepared the file. While resumed it listens for W18RTNMSG broadcasts whose
 * JSON rtnMsg type reports a lost camera or a changed card. It then finishes with the matching
 * result code so the calling screen can react.
 */
package com.raldadex.view.file;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dv2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays video_path. Back just finishes; a lost camera ends with 0xb002, a card change with 0xb003.
 */
public class X1PlayVideoActivity extends Activity
{
    /**
     * Codes for the caller's onActivityResult; leaving through Back keeps the default
     * RESULT_CANCELED.
     */
    public static final int RESULT_DEVICE_LOST = 0xb002;
    public static final int RESULT_TFCARD_CHANGED = 0xb003;

    private BroadcastReceiver gBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x1_playvideo);
        ((TextView) findViewById(R.id.tv_name)).setText(getIntent().getStringExtra("video_name"));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        final VideoView video = findViewById(R.id.video);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Playback begins only after preparation, which setVideoPath below starts.
                video.start();
            }
        });
        video.setVideoPath(getIntent().getStringExtra("video_path"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        gBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                try
                {
                    // A message that is not JSON, or has no integer type, is printed and ignored,
                    // and playback continues.
                    int type = new JSONObject(intent.getStringExtra("rtnMsg")).getInt("type");
                    // Only these two types end playback; any other message is ignored.
                    if (type == 8196)
                    {
                        X1PlayVideoActivity.this.setResult(RESULT_DEVICE_LOST);
                        finish();
                    }
                    else if (type == 49162)
                    {
                        X1PlayVideoActivity.this.setResult(RESULT_TFCARD_CHANGED);
                        finish();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        // Registered only while resumed, so events that arrive while paused do not reach this
        // screen.
        registerReceiver(gBroadcastReceiver, new IntentFilter("W18RTNMSG"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(gBroadcastReceiver);
    }
}
