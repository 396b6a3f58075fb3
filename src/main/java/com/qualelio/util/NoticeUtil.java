/*
 * Shows a message to the user in two ways that share the custom toast_layout view: createToast
 * puts it in a long Toast at the top of the screen, and createNoticeBar puts it inside a long
 * Snackbar anchored to the given view, widened to the screen width that getWindowWidth reads.
 */
package com.qualelio.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.qualelio.taomeesdk.R;

/**
 * 消息框管理类
 */
public class NoticeUtil {

    /**
     * 创建消息框
     * @param message
     * @param context
     */
    public static void createToast(String message, Context context){
        Toast toast = new Toast(context);
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's own root layout_ params are not applied here.
        View toastView = factory.inflate(R.layout.toast_layout, null);
        LinearLayout layout = toastView.findViewById(R.id.customToast);
        TextView messageTV = toastView.findViewById(R.id.customToastText);
        messageTV.setText(message);
        // customToast is the layout's root, so the view set here has no parent.
        toast.setView(layout);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * 创建消息条
     * @param message
     * @param view
     */
    public static void createNoticeBar(String message, View view) {
        // 先创建一个默认的snackbar
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // 更改背景颜色
        snackbar.getView().setBackgroundColor(Color.TRANSPARENT);
        //取出显示提示消息的FrameLayout
        Snackbar.SnackbarLayout snackbarLayout  = (Snackbar.SnackbarLayout) snackbar.getView();
        // 跟随窗口宽度
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getWindowWidth(view.getContext()), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width is the real display width, system bar areas included; if getWindowWidth fails
        // it is 0.
        snackbarLayout.setLayoutParams(params);
        //取出FrameLayout中显示提示消息的TextView
        TextView snackbarTV = snackbarLayout.findViewById(R.id.snackbar_text);
        //隐藏TextView
        snackbarTV.setVisibility(View.INVISIBLE);
        //创建自定义的view添加到FrameLayout中
        LayoutInflater factory = LayoutInflater.from(view.getContext());
        View layout = factory.inflate(R.layout.toast_layout, null);
        TextView customToastText = layout.findViewById(R.id.customToastText);
        customToastText.setText(message);

        // The stock message text stays in the layout but hidden, so the message shows only through
        // this added view.
        snackbarLayout.addView(layout);
        snackbar.show();

    }

    /**
     * 获取窗口宽度
     * @param context
     */
    private static int getWindowWidth(Context context) {
        // getRealMetrics gives the full display size, system bars included, unlike getMetrics.
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // 获得显示宽高参数
            wm.getDefaultDisplay().getRealMetrics(dm);

            // 全面屏
            System.out.println("真实的宽高：" + dm.widthPixels + "-" + dm.heightPixels);

            return dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure, such as a missing window service, falls through to a width of 0.
        return 0;
    }
}
