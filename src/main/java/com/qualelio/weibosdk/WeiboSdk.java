/*
 * initSdk has to run before anything else: it keeps the activity and creates the IWBAPI that share
 * and weiboShareCB both call. share turns whichever parts are non-empty into one WeiboMultiMessage
 * and sends it. The outcome comes back as an Intent that the host hands to weiboShareCB, which
 * forwards it to a WbShareListener.
 */
package com.qualelio.weibosdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.qualelio.util.LogUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;

/**
 * Singleton wrapper over the Weibo open SDK: registers the app and shares text, an image, a web
 * page or a video. A video to share is set on videoUrl before share is called.
 */
public class WeiboSdk {
    private static final String SCOPE = "all";
    private static final WeiboSdk instance = new WeiboSdk();

    /**
     * Public and one-shot: share reads it and then resets it to null, so each video set here is
     * sent once.
     */
    public String videoUrl;
    private IWBAPI wbApi;
    /**
     * Every share is sent from the activity given to initSdk, whatever activity is current later.
     */
    private Activity activity;

    private WeiboSdk() {
    }

    public static WeiboSdk getInstance() {
        return instance;
    }

    public void initSdk(Activity activity, String appKey, String redirectUrl) {
        this.activity = activity;
        AuthInfo authInfo = new AuthInfo(activity, appKey, redirectUrl, SCOPE);
        wbApi = WBAPIFactory.createWBAPI(activity);
        wbApi.registerApp(activity, authInfo);
    }

    /**
     * The pieces that are set go into one message; a url makes it a web page with the image as
     * its thumb.
     */
    public void share(String text, Bitmap img, String url, String title, String description) {
        WeiboMultiMessage message = new WeiboMultiMessage();
        if (!TextUtils.isEmpty(text)) {
            TextObject textObject = new TextObject();
            textObject.text = text;
            message.textObject = textObject;
        }
        if (img != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageData(img);
            message.imageObject = imageObject;
        }
        if (!TextUtils.isEmpty(url)) {
            WebpageObject webpage = new WebpageObject();
            // identify and actionUrl both take the url; description fills both description and
            // defaultText.
            webpage.identify = url;
            webpage.actionUrl = url;
            webpage.title = title;
            webpage.description = description;
            webpage.defaultText = description;
            message.mediaObject = webpage;
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            VideoSourceObject video = new VideoSourceObject();
            video.videoPath = videoUrl.startsWith("/") ? Uri.fromFile(new File(videoUrl)) : Uri.parse(videoUrl);
            message.videoSourceObject = video;
            // Cleared after use so a later share with no video set does not resend this one.
            videoUrl = null;
        }
        LogUtil.d("weibo-sdk", "share to weibo");
        // The result does not come back here; the host later passes the returned Intent to
        // weiboShareCB.
        wbApi.shareMessage(activity, message, false);
    }

    public void weiboShareCB(Intent data, WbShareListener listener) {
        wbApi.doResultIntent(data, new WbShareCallback() {
            @Override
            public void onComplete() {
                listener.onComplete();
            }

            @Override
            public void onError(UiError uiError) {
                listener.onError(uiError.errorMessage);
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }
        });
    }

    public interface WbShareListener {
        void onComplete();

        void onError(String errMsg);

        void onCancel();
    }
}
