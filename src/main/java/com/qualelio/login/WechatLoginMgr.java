/*
 * Provides the WeChat variant of third-party login: creating one sets the shared type to
 * wechat_app, and thirdLoginHandler starts the WeChat SDK login with the given app id.
 */
package com.qualelio.login;

import android.app.Activity;
import android.text.TextUtils;

import com.qualelio.wechatsdk.WechatSdk;

public class WechatLoginMgr extends ThirdLoginMgr {

    public WechatLoginMgr() {
        type = "wechat_app";
    }
    /**
     * 执行微信登录的具体逻辑
     * @param activity
     * @param appId 三方登录sdk需要传递的appId
     */
    @Override
    protected void thirdLoginHandler(Activity activity, String appId) {
        // Null and empty both become "", which fails with a message asking for the WeChat app id.
        String realAppId = (appId != null && !appId.equals("")) ? appId : "";
        if (TextUtils.equals(realAppId, "") || TextUtils.equals(realAppId, null)) {
            QualelioSDKLogin.loginResult.onFail(new com.qualelio.taomeesdk.Error(com.qualelio.taomeesdk.Error.Code.APPID_REQUIRED, null, "请正确设置wechat appid"));
            return;
        }

        WechatSdk wechatSdk = WechatSdk.getInstance();
        // The SDK is given the application context, while the activity is used only to start the
        // login.
        wechatSdk.initSdk(activity.getApplicationContext(), realAppId);
        wechatSdk.wechatLogin(activity);
    }
}
