/*
 * Shares an image or video file through DouyinSdk. The constructor reads the app id from
 * QualelioSDK and reports APPID_REQUIRED if it is missing. Otherwise it initialises the SDK and
 * routes the SDK's results to QualelioSDKShare.shareResult. share() turns the pack's file path
 * into a FileProvider content URI and hands that URI to the SDK.
 */
package com.qualelio.share;

import android.app.Activity;

import com.qualelio.douyin.DouyinSdk;
import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;

public class DouYinShareMgr extends ThirdShareMgr {

    public DouYinShareMgr(SharePack sharePack, Activity gameActivity) {
        super(sharePack, gameActivity);
        this.appId = QualelioSDK.getInstance().getDyAppId();
        if(hasAppId()) {
            DouyinSdk.getInstance().initSdk(this.gameActivity, this.appId);
            // Every callback is forwarded to the shared static QualelioSDKShare.shareResult, so a
            // callback must be set before any result arrives.
            DouyinSdk.getInstance().setDyListener(new DouyinSdk.DouYinListener() {
                @Override
                public void onSuccess() {
                    QualelioSDKShare.shareResult.onSuccess();
                }

                @Override
                public void onFail(String errMsg) {
                    QualelioSDKShare.shareResult.onFail(new Error(Error.Code.THIRDAPP_ERROR,null,errMsg));
                }

                @Override
                public void onCancel() {
                    QualelioSDKShare.shareResult.onCancel();
                }
            });
        }
    }

    @Override
    public void share() {
        // Only image and video packs are handled, so a URL pack makes no SDK call and reports no
        // result. This method does not check appId, so it still calls the SDK when the constructor
        // found none.
        switch (sharePack.getType()) {
            case SharePack.SHARE_TYPE_IMG:
                String imgUrl = getFileContentUri(this.gameActivity, getImgUrl());
                DouyinSdk.getInstance().shareImg(this.gameActivity,imgUrl);
                break;
            case SharePack.SHARE_TYPE_VIDEO:
                String videoUrl = getFileContentUri(this.gameActivity, getVideoUrl());
                DouyinSdk.getInstance().shareVideo(this.gameActivity,videoUrl);
                break;
        }
    }
}
