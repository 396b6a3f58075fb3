/*
 * Base Dialog that keeps the Context and offers window setups for subclasses to call after setting
 * content: hideSystemUI for immersive mode, setFullScreenView for a white full-screen window
 * padded clear of a display cutout, setBaseView for a small transparent centered window,
 * setCenterView for a white window sized to the display, and getDialogWidth for the display width
 * in pixels.
 */
package com.qualelio.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.qualelio.login.QualelioSDKLogin;

/**
 * 弹出框基础工具类
 */
public class QualelioBaseDialog extends Dialog {
    /**
     * Used by subclasses to inflate layouts and by this class for dp conversion.
     */
    protected Context context;

    public QualelioBaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    protected void hideSystemUI() {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly
        // before they hide again.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Removes the flag PrivacyDialogUtil.show sets before showing, so touches outside the
        // window are again kept by this window.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    /**
     * 设置弹窗全屏及属性
     */
    public void setFullScreenView() {
        setFullScreenView(false);
    }

    /**
     * 设置弹窗全屏及属性
     * @param ignoreSidePadding 是否忽略左右边距（刘海屏）
     */
    public void setFullScreenView(boolean ignoreSidePadding) {
        Window window = this.getWindow();
        // No dimming behind, since the white window fills the screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Adds to the flags set so far, FLAG_FULLSCREEN among them.
        lp.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;


        int windowInset = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the window draw into a cutout on the short screen edges, so the
            // padding below keeps content out of it.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

            // 默认距离顶部边距
            windowInset = DensityUtil.dp2px(context, 25);
            // Insets are null until the decor view is attached, as before the first show; in that
            // case the 25 dp default stays.
            WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout cutout = windowInsets.getDisplayCutout();
                // 无刘海时保留默认边距
                if (cutout != null) {
                    // Example: a cutout with a safe top inset of 80 px replaces the 25 dp default
                    // with 80.
                    windowInset = cutout.getSafeInsetTop();
                    LogUtil.d("INSETS: " + cutout.getSafeInsetTop() + ", " + cutout.getSafeInsetLeft() + ", " + cutout.getSafeInsetBottom() + ", " + cutout.getSafeInsetRight());
                }
            }
        }

        LogUtil.d("Fullscreen padding: " + windowInset);

        // In landscape the cutout sits at a side, so the same inset pads left and right; in
        // portrait it pads only the top.
        if (ScreenUtil.orientation(context) == QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE) {
            int paddingLR = ignoreSidePadding ? 0 : windowInset;

            // 适配刘海屏 横屏
            window.getDecorView().setPadding(paddingLR, 0, paddingLR, 0);
        } else {
            window.getDecorView().setPadding(0, windowInset, 0, 0);
        }

        window.setGravity(Gravity.CENTER);
    }

    /**
     * 设置基本属性
     */
    public void setBaseView() {
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Wraps the content, so the layout's own size decides the dialog size.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

    }

    /**
     * 设置全屏白色背景，背景占满屏幕宽高
     */
    public void setCenterView() {
        Window window = this.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // 获取屏幕大小
        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics may leave out system bar areas, unlike the getRealMetrics used by NoticeUtil.
        display.getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // 设置背景宽高参数
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = width;
        lp.height = height;
        window.setAttributes(lp);

        // 居中显示
        window.setGravity(Gravity.CENTER);
    }

    /**
     * 获得弹出框宽度
     * @return
     */
    public int getDialogWidth() {
        Window window = this.getWindow();

        // 获取屏幕大小
        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // This is the display width, not the dialog's own width; PrivacyDialogUtil compares it
        // with 1080 to choose one or two card columns.
        return displayMetrics.widthPixels;
    }
}
