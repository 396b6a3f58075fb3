/*
 * Wraps a ProgressDialog subclass that shows a custom loading layout with one text line; the user
 * cannot cancel it, and once dismissed the wrapper drops the dialog so show and hide do nothing
 * afterward.
 */
package com.qualelio.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.qualelio.taomeesdk.R;

public class PageLoadingUtil {
    public QualelioLoading progressDialog;
    protected String loadingMsg;

    public PageLoadingUtil(Activity act) {
        this(act, "加载中...");
    }

    public PageLoadingUtil(Activity act, String loading) {
        // The dialog's constructor runs initView before loadingMsg is assigned, so the text starts
        // null and is filled in by the setMessage call below.
        progressDialog = new QualelioLoading(act);
        progressDialog.setCancelable(false);
        loadingMsg = loading;
        progressDialog.setMessage(loading);
    }

    public void show(){
        if (progressDialog == null) return;
        progressDialog.show();
    }

    public void hide(){
        if (progressDialog == null) return;
        progressDialog.hide();
    }

    public void dismiss() {
        if (progressDialog == null) return;
        progressDialog.dismiss();
        // Unlike hide, this ends the wrapper's use; a new PageLoadingUtil is needed to show
        // loading again.
        progressDialog = null;
    }

    private class QualelioLoading extends ProgressDialog {

        public QualelioLoading(Context context) {
            super(context, R.style.QualelioLoading);
            initView();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Sets the custom content view again when the dialog is first created, and by then
            // loadingMsg holds the text.
            initView();
        }

        public void initView() {
            setContentView(R.layout.qualelio_loading);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
            TextView loadDialogTV = findViewById(R.id.tv_load_dialog);
            loadDialogTV.setText(loadingMsg);
        }

        @Override
        public void setMessage(CharSequence message) {
            TextView loadDialogTV = findViewById(R.id.tv_load_dialog);
            loadDialogTV.setText(message);
        }
    }
}
