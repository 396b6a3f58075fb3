/*
 * Runs one-tap login with the device's phone number as a ThirdLoginMgr. The SDK is set up and a
 * number prefetch is started. If the prefetch fails, or the user picks another way, the main login
 * page is shown in landscape. A token from the phone-number SDK goes to
 * ThirdLoginMgr.gotoAuthorization, and other failures only show a toast. The number SDK is one
 * static instance shared by every manager object.
 */
package com.qualelio.login;

import android.app.Activity;
import android.text.TextUtils;

import com.qualelio.numbersdk.PhoneNumberSdk;
import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;
import com.qualelio.util.NoticeUtil;

public class PhoneNumberLoginMgr extends ThirdLoginMgr {
    /**
     * Static and shared, so the listener set in preLogin replaces any listener set by an earlier
     * manager object.
     */
    private static final PhoneNumberSdk pn = PhoneNumberSdk.getInstance();
    public PhoneNumberLoginMgr() {
        type = "number";
    }

    protected void initPnInstance(Activity activity) {
        QualelioSDK tsdk = QualelioSDK.getInstance();
        String appId = tsdk.getNumberAppId();

        // A missing or empty number app id reports APPID_REQUIRED through the login result and
        // stops before initialising the SDK.
        if (TextUtils.equals("", appId) || TextUtils.equals(null, appId)) {
            Error err = new Error(Error.Code.APPID_REQUIRED, null, "请正确设置号码认证SDK的appid");
            QualelioSDKLogin.loginResult.onFail(err);
            return;
        }

        pn.initPnInstance(activity, appId);
    }

    @Override
    protected void thirdLoginHandler(Activity activity, String appid) {
        // The appid argument is ignored; this flow takes its app id from QualelioSDK in
        // initPnInstance.
        preLogin(activity);
    }

    /**
     * 预取号/唤起登录授权页
     */
    public void preLogin(Activity activity) {
        pn.initSdk(activity);
        // The fallback always opens the landscape layout, whatever screen direction was passed to
        // thirdLogin.
        pn.preLogin((code, e)->{
            LogUtil.d("本机号码一键登录预取号失败：" + code + "," + e);
            QualelioSDKLogin.getInstance().showMainLoginPage(activity, userScope, QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE);
        });
        // The listener is registered after preLogin has started, so it is in place for the
        // authorization page's later callbacks.
        pn.setPnListener(new PhoneNumberSdk.PhoneNumberListener() {
            @Override
            public void onLoginByToken(String token) {
                ThirdLoginMgr.gotoAuthorization(token);
            }

            @Override
            public void onFail(String msg) {
                LogUtil.d("本机号码一键登录获取手机号并登录出错:" + msg);
                // This failure only shows a toast; no loginResult callback is made here.
                NoticeUtil.createToast(msg + ", 请选择其他方式登录...", activity);
            }

            @Override
            public void onLoginByOtherWay() {
                QualelioSDKLogin.getInstance().showMainLoginPage(activity, userScope, QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE);
            }
        });
    }
}
