/*
 * Shares a URL or an image through WechatSdk to moments, favourites or a conversation. The
 * constructor reads the app id and reports APPID_REQUIRED when it is missing. Otherwise it stores
 * the target and registers with the SDK using the application context. share() dispatches on the
 * pack type to shareUrl or shareImg, and each of these validates the pack with ThirdShareMgr
 * helpers before calling the SDK.
 */
package com.qualelio.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.wechatsdk.WechatSdk;

public class WechatShareMgr extends ThirdShareMgr {
    public static final int SHARE_TARGET_MOMENTS = 1;
    public static final int SHARE_TARGET_FAVORITE = 2;
    public static final int SHARE_TARGET_CONVERSATION = 3;

    /**
     * Stays 0 when the app id is missing; share() returns early in that case.
     */
    private int target;

    public WechatShareMgr(Activity activity, SharePack sharePack,int target) {
        super(sharePack,activity);
        this.appId = QualelioSDK.getInstance().getWxAppId();
        if (hasAppId()) {
            this.target = target;
            //向微信注册
            WechatSdk.getInstance().initSdk(activity.getApplicationContext(), this.appId);
        }
    }

    private void shareText(){
        String text = sharePack.getText();
        // A text of 1 to 1024 characters passes; null, empty or 1025 characters is reported as
        // INVALID_PARAMS_ERROR.
        if(TextUtils.isEmpty(text) || text.length() > 1024){
            QualelioSDKShare.shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR,null, "文本长度应在0-1024个字符之间")
            );
            return;
        }
        WechatSdk.getInstance().wechatShareText(gameActivity,text,target);
    }
    /**
     * Public and without an appId check of its own; when called directly it reaches the SDK even
     * if registration was skipped.
     */
    public void shareImg() {
        if(!checkImageObj()){
            return;
        }

        Bitmap thumb = getShareImg();
        shareImgHandler(thumb);
    }

    private void shareImgHandler(Bitmap thumb){
        WechatSdk.getInstance().wechatShareImg(gameActivity,thumb,target);
    }

    private void shareUrl() {
        if(!checkUrlObj()){
            return;
        }
        String url = sharePack.getPrimaryUrl();
        String title = sharePack.getTitle();
        String description = sharePack.getDescription();
        // checkUrlObj does not require an image, so the thumb can be null here and is passed to
        // the SDK as null.
        Bitmap thumb = getShareImg();
        WechatSdk.getInstance().wechatShareUrl(gameActivity,url,title,description,thumb,target);
    }

    @Override
    public void share() {
        // Text sharing is not reachable from here, and video or unknown types do nothing without
        // reporting a result. Without an app id the constructor has already reported
        // APPID_REQUIRED.
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        switch (sharePack.getType()) {
            case SharePack.SHARE_TYPE_URL:
                shareUrl();
                break;
            case SharePack.SHARE_TYPE_IMG:
                shareImg();
                break;
            default:
                break;
        }
    }

}
