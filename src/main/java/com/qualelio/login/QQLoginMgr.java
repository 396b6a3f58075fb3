/*
 * Runs QQ login through the QQ SDK wrapper and routes its results. thirdLoginHandler checks the
 * app id, initialises the SDK with the application context and starts the QQ login from the
 * activity. The host activity's result is then passed to onResultListener. There, the tag chooses
 * which listener to install, login results going to gotoAuthorization or loginResult and share
 * results to QualelioSDKShare.shareResult, and the raw result is then forwarded to the SDK.
 */
package com.qualelio.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.qualelio.qqsdk.QQSdk;
import com.qualelio.share.QualelioSDKShare;
import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.IQualelioThirdListener;

public class QQLoginMgr extends ThirdLoginMgr {
    /**
     * One static wrapper instance is shared by all manager objects, so initSdk and listener
     * setting affect every caller.
     */
    private static QQSdk qqSdk = QQSdk.getInstance();
    private static IQualelioThirdListener listener;

    public QQLoginMgr() {
        type = "qq_app";
    }

    @Override
    protected void thirdLoginHandler(Activity activity, String appid) {
        // An empty or null app id fails with APPID_REQUIRED before the SDK is initialised.
        if (TextUtils.equals(appid, "") || TextUtils.equals(appid, null)) {
            Error err = new Error(Error.Code.APPID_REQUIRED, null, "请正确设置qq appid");
            QualelioSDKLogin.loginResult.onFail(err);
            return;
        }
        // The application context is used for initialisation, while the activity itself starts the
        // login screen.
        qqSdk.initSdk(activity.getApplicationContext(), appid);
        listener = new IQualelioThirdListener("qqlogin");
        qqSdk.QQLogin(activity);
    }

    public void onResultListener(int requestCode, int resultCode, Intent data, String tag) {
        // The listener must be set before QQResultListener runs at the end, so that the SDK has a
        // target for the result it parses.
        if (tag.equals("qqlogin")) {
            qqSdk.setLoginListener(new QQSdk.LoginListener() {
                @Override
                public void onComplete(String id) {
                    ThirdLoginMgr.gotoAuthorization(id);
                }

                @Override
                public void onError(String msg) {
                    Error err = new Error(Error.Code.THIRDAPP_ERROR, null, msg);
                    QualelioSDKLogin.loginResult.onFail(err);
                }

                @Override
                public void onCancel() {
                    QualelioSDKLogin.loginResult.onCancel();
                }
            });
        }
        if (tag.equals("qqshare")) {
            qqSdk.setShareListener(new QQSdk.ShareListener() {
                @Override
                public void onComplete(String id) {
                    QualelioSDKShare.shareResult.onSuccess();
                }

                @Override
                public void onError(String msg) {
                    Error err = new Error(Error.Code.THIRDAPP_ERROR, null, msg);
                    QualelioSDKShare.shareResult.onFail(err);
                }

                @Override
                public void onCancel() {
                    QualelioSDKShare.shareResult.onCancel();
                }
            });
        }
        // The result is forwarded whatever the tag; for a tag other than the two handled ones,
        // whichever listener was set before stays in place.
        qqSdk.QQResultListener(requestCode, resultCode, data);
    }
}
