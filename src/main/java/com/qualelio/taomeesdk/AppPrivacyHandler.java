/*
 * Shows a modal privacy-consent dialog and records the user's consent in SharedPreferences, tied
 * to the game version. Callers may first set a consent callback and an optional permission list,
 * then call showPrivacyDialog. Confirming stores the flag and the version through setStartCache,
 * runs the callback and closes the dialog. Declining closes the dialog and finishes the activity
 * without storing anything. isFirstStart reads the same preferences file, so the dialog is wanted
 * again whenever gameVersion differs from the stored value or no consent was saved.
 */
package com.qualelio.taomeesdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.qualelio.util.ClickableStrUtil;
import com.qualelio.util.LogUtil;
import com.qualelio.util.PrivacyDialogUtil;
import com.qualelio.util.PrivacyUtil;

public class AppPrivacyHandler {

    /**
     * Hosts the dialog and supplies the SharedPreferences; it is finished when the user declines.
     */
    protected Activity gameActivity;

    /**
     * Compared with the stored GAME_VERSION in isFirstStart and written by setStartCache, so a new
     * version value makes the dialog show again.
     */
    protected String gameVersion;

    protected String primaryColor = "#FF8243";

    /**
     * Optional; handed to the dialog only when it is non-null and has at least one item.
     */
    protected PrivacyUtil.PrivacyItem[] authList;

    /**
     * May be null; doConfirm checks it before calling onSuccess.
     */
    private privacyResult confirmResult;


    /**
     * Callback base with an empty onSuccess; override it to run code once consent has been stored.
     */
    public static class privacyResult {
        public void onSuccess(){};
    }

    public AppPrivacyHandler(Activity gameActivity, String gameVersion) {
        this.gameActivity = gameActivity;
        this.gameVersion = gameVersion;
    }

    /**
     * 设置隐私弹窗主色
     * @param color 16进制颜色
     */
    public void setPrimaryColor(String color) {
        this.primaryColor = color;
    }

    /**
     * 设置用户确认隐私协议回调
     * @param result
     */
    public void setConfirmResult(privacyResult result) {
        this.confirmResult = result;
    }

    /**
     * 设置游戏权限提示列表
     * @param list
     */
    public void setAuthList(PrivacyUtil.PrivacyItem[] list) {
        this.authList = list;
    }

    /**
     * 弹出隐私协议, 在游戏启动入口调用, 允许开始游戏，不允许退出游戏
     */
    public void showPrivacyDialog() {
        // With no activity there is nothing to attach the dialog to, so the call does nothing.
        if(gameActivity == null) {
            return;
        }

        // The text is built in reading order: lead sentence, four clickable policy titles joined
        // by the separators, then the closing sentence.
        SpannableStringBuilder spanString = new SpannableStringBuilder("1、在您使用我们的服务前，请务必审慎阅读，充分理解");

        ClickableStrUtil cUtil = new ClickableStrUtil(gameActivity);
        cUtil.buildClickableString(spanString, "《星辰互娱用户隐私保护政策》", "https://www.company.example/about/protect.html");
        spanString.append("、");
        cUtil.buildClickableString(spanString, "《儿童隐私政策》","https://www.company.example/about/children_protect.html");
        spanString.append("、");
        cUtil.buildClickableString(spanString, "《星辰互娱服务条款》","https://www.company.example/about/service.html");
        spanString.append("和");
        cUtil.buildClickableString(spanString, "《第三方共享个人信息清单》","https://www.company.example/about/sdk.html");
        spanString.append("，以便了解我们收集、使用、共享、存储信息的情况，以及对信息的保护措施。如您不同意，将无法进入游戏。");

        // 创建对话框
        PrivacyDialogUtil privacyDialog = new PrivacyDialogUtil(gameActivity, spanString);
        if(authList != null && authList.length > 0) {
            privacyDialog.setPrivacyList(authList);
        }
        privacyDialog.show();
        // Not cancelable, so back press or outside touch cannot close it; only the two buttons
        // can.
        privacyDialog.setCancelable(false);
        privacyDialog.setClickListener(new PrivacyDialogUtil.ClickInterface() {
            @Override
            public void doConfirm() {
                // Consent is stored before the callback runs, so code in onSuccess that calls
                // isFirstStart already gets false.
                setStartCache();
                if(confirmResult != null) {
                    confirmResult.onSuccess();
                }
                privacyDialog.dismiss();
            }

            @Override
            public void doCancel() {
                // Nothing is stored on decline, so the dialog is wanted again at the next launch.
                privacyDialog.dismiss();
                if(gameActivity != null) {
                    gameActivity.finish();
                }
            }
        });
    }

    /**
     * 判断是否为首次启动，未阅读隐私协议则判断为首次启动
     */
    public boolean isFirstStart() {
        SharedPreferences preferences = gameActivity.getSharedPreferences("NEED_SHOW_PRIVACY", Context.MODE_PRIVATE);
        String version = preferences.getString("GAME_VERSION", "");
        // Example: nothing saved gives stored "" against "1.0", so true; stored "1.0" against
        // current "1.0" falls through to the SHOW_PRIVACY flag.
        if(!TextUtils.equals(gameVersion, version)) {
            return true;
        }

        // Defaults to true when the flag has never been written.
        return preferences.getBoolean("SHOW_PRIVACY", true);
    }

    /**
     * 设置隐私协议阅读完成标识
     */
    protected void setStartCache() {
        // A failure while saving is logged and swallowed, so the confirm flow still continues even
        // if the flag is not stored.
        try{
            SharedPreferences.Editor settings = gameActivity.getSharedPreferences("NEED_SHOW_PRIVACY",Context.MODE_PRIVATE).edit();
            settings.putBoolean("SHOW_PRIVACY", false);
            settings.putString("GAME_VERSION", gameVersion);
            // apply() writes to disk in the background, but later reads of these preferences see
            // the new values at once.
            settings.apply();
        } catch (Exception e){
            e.printStackTrace();
            LogUtil.d("privacy set cache error");
        }
    }

}
