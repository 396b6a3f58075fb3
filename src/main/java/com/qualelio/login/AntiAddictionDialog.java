/*
 * Shows an anti-addiction notice over the game activity. Its only button closes the dialog and
 * makes the SDK kick the player off with a need-login reason. onCreate inflates the layout, puts a
 * clickable support link into one text line, wires the button, then sizes the window by screen
 * orientation. The held activity is used for the orientation check and for building the link,
 * while the base dialog's context inflates the layout.
 */
package com.qualelio.login;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.qualelio.taomeesdk.R;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.ClickableStrUtil;
import com.qualelio.util.ScreenUtil;
import com.qualelio.util.QualelioBaseDialog;

public class AntiAddictionDialog extends QualelioBaseDialog {
    /**
     * Kept separately from the base dialog's context so that ScreenUtil and ClickableStrUtil get
     * the Activity itself.
     */
    protected Activity gameActivity;

    public AntiAddictionDialog(Activity activity) {
        super(activity);
        gameActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = LayoutInflater.from(context);
        View  v = mInflater.inflate(R.layout.anti_addiction, null);
        setContentView(v);

        // Needs the content view in place, since findViewById searches only the inflated layout.
        _setOutlink();
        Button btn = findViewById(R.id.aaBtnOk);
        // Cancelling first closes the dialog, then the SDK kick-off runs with the
        // KICKOFF_TYPE_NEED_LOGIN reason.
        btn.setOnClickListener((View view)->{
            cancel();
            QualelioSDK.getInstance().kickOff(QualelioSDK.KICKOFF_TYPE_NEED_LOGIN);
        });
        initView();
    }

    private void initView() {

        Window win = this.getWindow();
        // The transparent window background lets the layout's own shape show, instead of the
        // default dialog frame.
        win.setBackgroundDrawable(new ColorDrawable( Color.TRANSPARENT));
        DisplayMetrics dm = new DisplayMetrics();
        win.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // These are starting values; one of them is replaced below depending on orientation.
        double width = 0.9 * dm.widthPixels;
        double height = 0.75 * dm.heightPixels;
        // Landscape keeps 75% of the screen height and derives width from a 780:590 ratio;
        // portrait keeps 90% of the width and derives height from 620:465. Example: a 1920 x 1080
        // landscape screen gives width 1070 and height 810, a 1080 x 1920 portrait one 972 x 729.
        if (ScreenUtil.orientation(this.gameActivity) == QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE) { // 横屏
            width = (height / 590) * 780;
        } else {
            height = (width / 620) * 465;
        }
        WindowManager.LayoutParams lp =  win.getAttributes();
        // The casts truncate the fractional pixels rather than rounding them.
        lp.width = (int)width;
        lp.height = (int)height;
        win.setAttributes(lp);
        win.setGravity(Gravity.CENTER);

    }

    /**
     * @details 设置带客服链接的文本
     */
    private void _setOutlink() {
        TextView tv = findViewById(R.id.aa_content_p3);
        // Without LinkMovementMethod, taps on clickable spans in the TextView are not delivered.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder ssb = new SpannableStringBuilder("如有疑问可前往");
        ClickableStrUtil clickableStrUtil = new ClickableStrUtil(this.gameActivity);
        clickableStrUtil.buildClickableString(ssb, "https://kf.example/", "https://kf.example");
        // The suffix is appended after buildClickableString has worked on ssb, so it follows
        // whatever that call adds.
        ssb.append("，提交申诉");
        tv.setText(ssb);
    }

}
