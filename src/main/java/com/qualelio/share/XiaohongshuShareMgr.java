/*
 * Shares an image or video file through XhsSdk, using the pack's text as the body. The constructor
 * reads the app id and reports APPID_REQUIRED if it is missing. Otherwise it initialises the SDK
 * with the FileProvider authority and routes results to QualelioSDKShare.shareResult, with
 * failures reported as THIRD_SHARE_FAILED.
 */
package com.qualelio.share;

import android.app.Activity;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.xiaohongshu.XhsSdk;

public class XiaohongshuShareMgr extends ThirdShareMgr {

    public XiaohongshuShareMgr(Activity gameActivity, SharePack sharePack) {
        super(sharePack, gameActivity);
        this.appId = QualelioSDK.getInstance().getXhsAppId();
        if(hasAppId()) {
            XhsSdk.getInstance().initSdk(this.gameActivity, this.appId, this.authorities);
            // The listener is set on the SDK singleton each time a manager is built, so the newest
            // manager's listener receives results.
            XhsSdk.getInstance().setShareListener(new XhsSdk.ShareListener() {
                @Override
                public void onComplete(String s) {
                    QualelioSDKShare.shareResult.onSuccess();
                }

                @Override
                public void onError(String s) {
                    QualelioSDKShare.shareResult.onFail(new Error(Error.Code.THIRD_SHARE_FAILED,null,s));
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
        switch (sharePack.getType()) {
            case SharePack.SHARE_TYPE_IMG:
                // The raw file path is passed here, not a content URI as in DouYinShareMgr; the
                // authority was handed to the SDK at init.
                String imgUrl = getImgUrl();
                XhsSdk.getInstance().shareImg(gameActivity, imgUrl, sharePack.getText());
                break;
            case SharePack.SHARE_TYPE_VIDEO:
                String videoUrl = getVideoUrl();
                XhsSdk.getInstance().shareVideo(gameActivity, videoUrl, sharePack.getText());
                break;
            // URL and other types make no SDK call and report no result.
            default:
                break;
        }
    }
}
