/*
 * The adapter is built over the params list itself, so setLstParams refills that list in place and
 * notifies the adapter instead of making a new one. Rows appear as single-choice items;
 * setIndexSelected checks one, and a tap passes the row's text and position to the callback set
 * most recently.
 */
package com.dv2.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dv2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A titled list of values with the chosen one marked; a tap hands the value and its index on.
 */
public class SetPageParamSelectDialog extends Dialog {

    public interface SetPageParamSelectCallback {
        void respSelectedIndex(String value, int index);
    }

    private final TextView tvTitle;
    private final ListView lvParams;
    /**
     * Shared with the adapter, so change its contents and never replace the list, or the view
     * stops updating.
     */
    private final List<String> params = new ArrayList<>();
    private SetPageParamSelectCallback callback;

    public SetPageParamSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_param_select);
        tvTitle = findViewById(R.id.tv_title);
        lvParams = findViewById(R.id.lv_params);
        lvParams.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, params));
        lvParams.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap before any callback is set is ignored, and the dialog stays open either
                // way.
                if (callback != null) {
                    callback.respSelectedIndex(params.get(position), position);
                }
            }
        });
    }

    /** A null list shows no values. */
    public void setLstParams(JSONArray values) {
        params.clear();
        for (int i = 0; values != null && i < values.length(); i++) {
            // Numbers and other non-string values are stored as their text.
            params.add(values.optString(i));
        }
        ((ArrayAdapter<?>) lvParams.getAdapter()).notifyDataSetChanged();
    }

    public void setIndexSelected(int index) {
        lvParams.setItemChecked(index, true);
    }

    public void setTitleText(String title) {
        tvTitle.setText(title);
    }

    public void setSetPageParamSelectCallback(SetPageParamSelectCallback callback) {
        this.callback = callback;
    }
}
