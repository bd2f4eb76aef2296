/*
 * Inflates dialog_confirm once in the constructor and keeps its title, message and two buttons, so
 * callers can set their texts and click handlers afterwards. Nothing here dismisses the dialog on
 * a click, so the listeners passed in must close it when that is wanted.
 */
package com.dv2.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dv2.R;

/**
 * A question with a confirm and a cancel button.
 */
public class ConfirmDialog extends Dialog {

    private final TextView tvTitle;
    private final TextView tvContent;
    private final Button btnConfirm;
    private final Button btnCancel;

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_confirm);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnCancel = findViewById(R.id.btn_cancel);
    }

    public void setTitleTxt(String text) {
        tvTitle.setText(text);
    }

    public void setContentTxt(String text) {
        tvContent.setText(text);
    }

    public void setConfirmText(String text) {
        btnConfirm.setText(text);
    }

    public void setCancelText(String text) {
        btnCancel.setText(text);
    }

    /**
     * Replaces any earlier confirm listener; while none is set, a tap does nothing.
     */
    public void confirmOnClickListener(View.OnClickListener listener) {
        btnConfirm.setOnClickListener(listener);
    }

    public void cancelOnClickListener(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }
}
