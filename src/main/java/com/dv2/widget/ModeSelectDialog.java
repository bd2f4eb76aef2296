/*
 * Reuses the list dialog to choose a mode: setMode fills it with the four names of one group, and
 * the callback turns a tapped row back into the overall mode number.
 */
package com.dv2.widget;

import android.content.Context;

import com.dv2.R;

import org.json.JSONArray;

/**
 * The four record modes (0-3) or the four capture modes (4-7), the current one marked.
 */
public class ModeSelectDialog extends SetPageParamSelectDialog {

    public interface ModeSelectCallback {
        void respSelectMode(int mode);
    }

    /**
     * Indexed directly by mode number 0-7, so reordering it changes the name each mode shows.
     */
    private static final int[] NAMES = {R.string.record_normal, R.string.record_slow, R.string.record_loop,
            R.string.record_fast, R.string.capture_normal, R.string.capture_auto, R.string.capture_motion,
            R.string.capture_timer};

    /**
     * 0 for the record group or 4 for capture; added to a row index to rebuild the mode.
     */
    private int firstMode = 0;

    public ModeSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setMode(boolean isRecord, int curMode) {
        firstMode = isRecord ? 0 : 4;
        JSONArray names = new JSONArray();
        for (int mode = firstMode; mode < firstMode + 4; mode++) {
            names.put(getContext().getString(NAMES[mode]));
        }
        setLstParams(names);
        setTitleText(getContext().getString(NAMES[firstMode]));
        // A current mode from the other group leaves no row checked; capture mode 6 checks row 2.
        if (curMode >= firstMode && curMode < firstMode + 4) {
            setIndexSelected(curMode - firstMode);
        }
    }

    public void setModeSelectCallback(final ModeSelectCallback callback) {
        setSetPageParamSelectCallback(new SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String value, int index) {
                callback.respSelectMode(firstMode + index);
            }
        });
    }
}
