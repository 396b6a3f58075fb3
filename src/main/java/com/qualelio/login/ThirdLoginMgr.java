/*
 * Shared entry for third-party logins: thirdLogin checks the SDK app id, records scope, layout and
 * activity, and hands the provider's app id to a subclass's thirdLoginHandler. Once the provider
 * returns a token, gotoAuthorization turns it into an account-page URL and opens it through
 * QualelioSDKLogin on the main thread. All state is static, so every subclass shares one type,
 * scope and URL.
 */
package com.qualelio.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;
import com.qualelio.util.UuidUtil;

public abstract class ThirdLoginMgr {
    protected static Activity originActivity;

    /**使用的三方登录类型，如 wechat_app 微信登录 */
    protected static String type;

    protected static String userScope = "";

    protected static String loginUrl;

    /**
     * Copied from QualelioSDKLogin.loginHost when this class initializes.
     */
    protected static final String ACCOUNT_HOST = QualelioSDKLogin.loginHost;

    /**
     * 发起三方登录
     * @param activity
     * @param appid
     */
    public void thirdLogin(Activity activity, String appid) {
        // Defaults to an empty scope and the full-size layout.
        thirdLogin(activity, appid, "", QualelioSDKLogin.LAYOUT_FULLSIZE);
    }

    public void thirdLogin(Activity activity, String appid, String scope, int layoutType) {
        //校验appid
        if (TextUtils.isEmpty(QualelioSDK.getInstance().getAppId())) {
            QualelioSDKLogin.loginResult.onFail(new com.qualelio.taomeesdk.Error(com.qualelio.taomeesdk.Error.Code.APPID_REQUIRED));
            return;
        }

        if (scope == null) {
            scope = "";
        }
        QualelioSDKLogin.getInstance().initial(activity, layoutType);
        userScope = scope;
        originActivity = activity;
        thirdLoginHandler(activity, appid);
    }

    /**
     * 用三方授权code拼接授权地址，并在主线程中打开授权页
     *
     * @param thirdToken
     */
    public static void gotoAuthorization(String thirdToken) {
        LogUtil.d("QUALELIO-LOGIN", "登录类型type: " + type);

        String appId = QualelioSDK.getInstance().getAppId();

        //设备唯一标示符
        String duid = UuidUtil.getRandomUuid();
        String state = UuidUtil.uuid();
        // Type, token, scope and tad are appended unencoded; tmAuthorization then adds its own
        // duid and state.
        String url = ACCOUNT_HOST + "?r=Authorization/third&type=" + type + "&third_token=" + thirdToken;
        url += "&appid=" + appId + "&scope=" + userScope + "&duid=" + duid;
        url += "&state=" + state;
        loginUrl = url + "&tad=" + QualelioSDKLogin.getInstance().tad;

        //在主线程中执行
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> QualelioSDKLogin.getInstance().tmAuthorization(loginUrl));
    }

    /**
     * 处理不同类型三方登录sdk的方法，由具体三方登录逻辑来实现
     * @param activity
     * @param appId 三方登录sdk需要传递的appId
     */
    protected abstract void thirdLoginHandler(Activity activity, String appId);
}
