/*
 * Reports whether the current configuration is portrait, using QualelioSDKLogin's dialog layout
 * constants.
 */
package com.qualelio.util;

import android.content.Context;
import android.content.res.Configuration;

import com.qualelio.login.QualelioSDKLogin;

/**
 * 屏幕相关工具类
 */
public class ScreenUtil {

    /**
     * 屏幕状态
     * @param context
     * @return 1：横屏 2：竖屏
     */
    public static int orientation(Context context) {
        // Landscape and undefined orientations both count as landscape.
        if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            return QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE;
        }

        return QualelioSDKLogin.LAYOUT_DIALOG_PORTRAIT;
    }
}
