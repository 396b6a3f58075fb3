/*
 * Shares a web page or an image through QQSdk to one of two targets, chosen by the constructor
 * argument. The constructor reads the app id and, when it is present, stores the target and
 * initialises the SDK with the FileProvider authority built in ThirdShareMgr. share() creates a
 * fresh listener and reads the URL, title, description and thumbnail path from the pack. It then
 * picks the SDK call by pack type. An oversize image and any other type are reported as failures
 * through QualelioSDKShare.shareResult.
 */
package com.qualelio.share;

import android.app.Activity;
import android.text.TextUtils;

import com.qualelio.qqsdk.QQSdk;
import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.IQualelioThirdListener;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;

import java.io.File;

public class QQShareMgr extends ThirdShareMgr {
    /**
     * These values are passed to QQSdk unchanged as the scene argument.
     */
    public static final int SHARE_TARGET_QZONE = 1;
    public static final int SHARE_TARGET_CONVERSATION = 2;

    /**
     * Set only when an app id exists; share() returns early otherwise, so the default 0 never
     * reaches QQSdk.
     */
    private int targetScene;

    public QQShareMgr(Activity gameActivity, SharePack sharePack, int target) {
        super(sharePack, gameActivity);
        this.appId = QualelioSDK.getInstance().getQQAppId();
        if(hasAppId()) {
            targetScene = target;
            QQSdk.getInstance().initSdk(gameActivity, this.appId,this.authorities);
        }
    }

    @Override
    public void share() {
        // Without an app id the constructor has already reported APPID_REQUIRED.
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        // listener is a static field of ThirdShareMgr, so each share replaces the listener seen by
        // every manager.
        listener = new IQualelioThirdListener("qqshare");
        String url = sharePack.getPrimaryUrl();
        String title = sharePack.getTitle();
        String description = sharePack.getDescription();
        String imgUrl = sharePack.getThumbUrl();
        LogUtil.d("QQ-SHARE", "ImgURL: " + imgUrl);
        switch (sharePack.getType()) {
            case SharePack.SHARE_TYPE_URL:
                QQSdk.getInstance().shareWebpage(gameActivity,targetScene,url,title,description,imgUrl);
                break;
            case SharePack.SHARE_TYPE_IMG:
                // The size limit applies only to a non-empty path. 5 * 1024 * 1024 = 5,242,880
                // bytes, so a file of exactly that size is rejected. File.length() returns 0 for a
                // missing file, so a missing file passes and reaches the SDK.
                if(!TextUtils.isEmpty(imgUrl)) {
                    File file = new File(imgUrl);
                    if (file.length() >= 5 * 1024 * 1024) {
                        QualelioSDKShare.shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR, null, "图片不能超过5M"));
                        break;
                    }
                }
                // An empty thumbnail path skips the size check and is passed to the SDK as is.
                QQSdk.getInstance().shareImg(gameActivity,targetScene,imgUrl,description);
                break;
            default:
                QualelioSDKShare.shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR, null, "暂时不支持该类型分享"));
                break;
        }
    }
}
