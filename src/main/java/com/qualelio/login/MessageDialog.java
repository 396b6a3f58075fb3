/*
 * Shows a small, untitled message popup near the top of the screen with a close button and an
 * optional action line. The layout only exists after onCreate, so setContent must be called after
 * show(). An empty cmdText hides the action line. A cmd of "copy" makes tapping that line put
 * copyText on the clipboard.
 */
package com.qualelio.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.qualelio.taomeesdk.R;
import com.qualelio.util.ClipbordUtil;
import com.qualelio.util.DensityUtil;
import com.qualelio.util.QualelioBaseDialog;

public class MessageDialog extends QualelioBaseDialog {

    public MessageDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = LayoutInflater.from(context);
        setContentView(mInflater.inflate(R.layout.message_layout, null));
        initView();
    }

    private void initView() {

        Window win = this.getWindow();
        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // WRAP_CONTENT lets the dialog size itself to the message layout instead of the platform's
        // default dialog width.
        win.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        win.setGravity(Gravity.TOP);

        // Padding the decor view pushes the popup 25 dp below the top edge; DensityUtil converts
        // that to pixels for the current screen.
        win.getDecorView().setPadding(0,DensityUtil.dp2px(context, 25),0,0);
        findViewById(R.id.closeDlgBtn).setOnClickListener((view) -> {
            this.dismiss();
        });
    }

    /**
     * Calling this before show() would find null views, because the layout is inflated in
     * onCreate.
     */
    public void setContent(String content, String cmd, String cmdText, String copyText) {
        TextView tx = findViewById(R.id.message);
        tx.setText(content);

        tx = findViewById(R.id.cmdText);
        tx.setText(cmdText);
        // An empty action text hides the line; it stays visible for any other value, including
        // text with no command.
        if (TextUtils.equals(cmdText, "")) tx.setVisibility(View.GONE);
        if (!TextUtils.equals(cmd, "")) {
            // "copy" is the only command handled; any other value leaves the action line without a
            // click listener.
            switch (cmd) {
                case "copy":
                    tx.setOnClickListener((view) -> {
                        ClipbordUtil cb = ClipbordUtil.getInstance(context);
                        cb.cpText(copyText);
                    });
            }
        }

    }
}
