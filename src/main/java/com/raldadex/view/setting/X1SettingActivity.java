/*
 * Lists the camera's menu from W18DVToolApi.getSettings, showing each entry's name and current
 * value from the DVCtrlApi, and lets a tap change it. A change goes out through
 * DVCtrlApi.setValue, which sends the command and then asks the status again on the SDK's worker
 * thread. The rows are re-read only when that status arrives as broadcast type 53000. The receiver
 * exists only between onResume and onPause; on 8196 the screen gives way to the connect screen.
 * Both back paths open the preview screen and finish this one.
 */
package com.raldadex.view.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.ToastUtil;
import com.dv2.widget.ConfirmDialog;
import com.dv2.widget.SetPageParamSelectDialog;
import com.weapons18.api.DVCtrlApi;
import com.weapons18.api.W18DVToolApi;
import com.raldadex.view.connect.X1ConnectActivity;
import com.raldadex.view.preview.X1PreviewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's menu with each setting's current value: type 0 settings choose a value from a
 * list, type 1 are switches, type 2 are actions that ask first.
 */
public class X1SettingActivity extends Activity {

    private JSONArray settings;
    private BaseAdapter gAdapter;
    private SetPageParamSelectDialog gParamSelectDialog;
    private ConfirmDialog gConfirmDialog;
    private BroadcastReceiver gBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x1_setting);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // getSettings gives null while no SettingTool has been made, that is before a connection;
        // an empty array then gives an empty list instead of a null dereference in getCount.
        settings = W18DVToolApi.getSettings();
        if (settings == null) {
            settings = new JSONArray();
        }
        gAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return settings.length();
            }

            @Override
            public Object getItem(int position) {
                return settings.optJSONObject(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.layout_x1_setting_item, parent, false);
                }
                JSONObject setting = settings.optJSONObject(position);
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(setting.optString("name"));
                ((TextView) convertView.findViewById(R.id.tv_value)).setText(valueText(setting));
                return convertView;
            }
        };
        ListView lv = findViewById(R.id.lv_setting);
        lv.setAdapter(gAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickSetting(settings.optJSONObject(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is made on each resume and removed in onPause, so there is always exactly
        // one registration to undo.
        gBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Types are the ints DeviceContext.sendMessage puts in the "rtnMsg" JSON:
                    // 53000 follows every status answer, and 8196 means the control link was lost.
                    int type = new JSONObject(intent.getStringExtra("rtnMsg")).getInt("type");
                    if (type == 53000) {
                        gAdapter.notifyDataSetChanged();
                    } else if (type == 8196) {
                        ToastUtil.showToast(X1SettingActivity.this, getString(R.string.device_lost));
                        startActivity(new Intent(X1SettingActivity.this, X1ConnectActivity.class));
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // DeviceContext sets the broadcast's package to the app's own, so a receiver that is not
        // exported still gets it.
        registerReceiver(gBroadcastReceiver, new IntentFilter("W18RTNMSG"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(gBroadcastReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key does the same as the back button: it opens the preview instead of returning
        // through the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Type 0 maps the status index to its text: with status values {"tag":2}, it shows the text of
     * option 2, or "" when the tag is unknown. Type 1 shows on for any nonzero index. Every other
     * type, and no camera yet, shows "".
     */
    private String valueText(JSONObject setting) {
        DVCtrlApi dv = W18DVToolApi.getDVCtrl();
        if (dv == null) {
            return "";
        }
        String tag = setting.optString("tag");
        int type = setting.optInt("type");
        if (type == 0) {
            String value = dv.getStr(tag);
            return value != null ? value : "";
        }
        if (type == 1) {
            return getString(dv.getValue(tag) != 0 ? R.string.switch_on : R.string.switch_off);
        }
        return "";
    }

    private void onClickSetting(final JSONObject setting) {
        final DVCtrlApi dv = W18DVToolApi.getDVCtrl();
        // Before any connection there is no DVCtrlApi, so a tap does nothing.
        if (dv == null) {
            return;
        }
        final String tag = setting.optString("tag");
        int type = setting.optInt("type");
        if (type == 0) {
            gParamSelectDialog = new SetPageParamSelectDialog(this, R.style.normal_dialog);
            gParamSelectDialog.setLstParams(setting.optJSONArray("values"));
            // The dialog opens on the index the last status reports, or 0 when the status has
            // none.
            gParamSelectDialog.setIndexSelected(dv.getValue(tag));
            gParamSelectDialog.setTitleText(setting.optString("name"));
            gParamSelectDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
                @Override
                public void respSelectedIndex(String value, int index) {
                    // The chosen index is sent as is. The row changes only after the status that
                    // follows the command comes back as 53000.
                    dv.setValue(tag, index);
                    gParamSelectDialog.dismiss();
                }
            });
            gParamSelectDialog.show();
        } else if (type == 1) {
            // Flips from the last status: nonzero, for example 3, becomes 0, and 0 becomes 1. A
            // second tap before the new status arrives sends the same value again.
            dv.setValue(tag, dv.getValue(tag) != 0 ? 0 : 1);
        } else {
            // Every type other than 0 and 1 lands here. Confirming sends index 0 for the tag, and
            // cancelling sends nothing.
            gConfirmDialog = new ConfirmDialog(this, R.style.normal_dialog);
            gConfirmDialog.setTitleTxt(getString(R.string.tips));
            gConfirmDialog.setContentTxt(setting.optString("name") + "?");
            gConfirmDialog.setConfirmText(getString(R.string.yes));
            gConfirmDialog.setCancelText(getString(R.string.no));
            gConfirmDialog.cancelOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gConfirmDialog.dismiss();
                }
            });
            gConfirmDialog.confirmOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dv.setValue(tag, 0);
                    gConfirmDialog.dismiss();
                }
            });
            gConfirmDialog.show();
        }
    }

    private void goBack() {
        startActivity(new Intent(this, X1PreviewActivity.class));
        finish();
    }
}
