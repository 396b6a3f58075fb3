/*
 * Shares through WeiboSdk. Unlike the other managers, construction does not touch the SDK; initSdk
 * reads the app id and registers it, and the popup calls initSdk once per window. share() sets up
 * a listener, passes the video path for video packs, initialises the SDK again and hands it the
 * text, image, URL, title and description. Results come back through the static onShareListener,
 * which takes onActivityResult-style arguments and forwards the returned intent.
 */
package com.qualelio.share;

import android.app.Activity;
import android.content.Intent;

import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.IQualelioThirdListener;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;
import com.qualelio.weibosdk.WeiboSdk;

public class WeiboShareMgr extends ThirdShareMgr {
    public WeiboShareMgr(Activity gameActivity, SharePack sharePack) {
        super(sharePack, gameActivity);
    }

    public void initSdk(){
        this.appId = QualelioSDK.getInstance().getWbAppId();
        if(hasAppId()) {
            //初始化
            WeiboSdk.getInstance().initSdk(gameActivity, appId, QualelioSDKLogin.loginHost);
            LogUtil.d("weibo-sdk", "registerApp success");
        }
    }

    @Override
    public void share() {
        listener = new IQualelioThirdListener("wbshare");

        if(sharePack.getType() == SharePack.SHARE_TYPE_VIDEO) {
            // videoUrl is a field on the SDK singleton, so a later non-video share leaves the last
            // video path in place.
            WeiboSdk.getInstance().videoUrl = sharePack.getVideoUrl();
        }

        // The SDK is initialised again before every share, with the appId that initSdk read; with
        // none, APPID_REQUIRED is reported instead.
        if (!hasAppId()) {
            return;
        }
        WeiboSdk.getInstance().initSdk(gameActivity, appId, QualelioSDKLogin.loginHost);

        // None of these values is validated first; getShareImg may return null, and that null goes
        // to the SDK.
        WeiboSdk.getInstance().share(sharePack.getText(),getShareImg(),sharePack.getPrimaryUrl(),sharePack.getTitle(),sharePack.getDescription());
    }

    /**
     * requestCode and resultCode are only logged; weiboShareCB reads the outcome from data.
     */
    public static void onShareListener( int requestCode, int resultCode, Intent data) {
        LogUtil.d("QUALELIO-WEIBO","share result: " + requestCode + "," + resultCode);
        WeiboSdk.getInstance().weiboShareCB(data, new WeiboSdk.WbShareListener() {
            @Override
            public void onComplete() {
                QualelioSDKShare.shareResult.onSuccess();
            }

            @Override
            public void onError(String errMsg) {
                QualelioSDKShare.shareResult.onFail(new Error(Error.Code.THIRDAPP_ERROR,null,errMsg));
            }

            @Override
            public void onCancel() {
                QualelioSDKShare.shareResult.onCancel();
            }
        });
    }
}
