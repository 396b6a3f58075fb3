/*
 * A process-wide singleton stores an app id and a listener. shareImg and shareVideo differ only in
 * the MIME type they pass to send. send picks the first installed target package, starts an
 * ACTION_SEND intent and reports the outcome to the listener.
 */
package com.qualelio.douyin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.qualelio.util.LogUtil;

/**
 * Shares images and videos to Douyin through Android's send intent, addressed to the Douyin app,
 * or to its lite edition when only that one is installed.
 */
public class DouyinSdk {
    /**
     * Probed in this order, so the first entry wins when both packages are installed.
     */
    private static final String[] DOUYIN_PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
    private static final DouyinSdk instance = new DouyinSdk();

    private String appId;
    private DouYinListener dyListener;

    private DouyinSdk() {
    }

    public static DouyinSdk getInstance() {
        return instance;
    }

    /**
     * Only stores the id, which is used in the log line; the activity is not kept.
     */
    public void initSdk(Activity activity, String appId) {
        this.appId = appId;
    }

    public void setDyListener(DouYinListener listener) {
        this.dyListener = listener;
    }

    public void shareImg(Activity activity, String contentUri) {
        send(activity, contentUri, "image/*");
    }

    public void shareVideo(Activity activity, String contentUri) {
        send(activity, contentUri, "video/*");
    }

    private void send(Activity activity, String contentUri, String mimeType) {
        // Without a listener the share is dropped silently, because every outcome is reported
        // through it.
        if (dyListener == null) {
            return;
        }
        String target = null;
        for (String pkg : DOUYIN_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the next line means this one is installed.
                activity.getPackageManager().getPackageInfo(pkg, 0);
                target = pkg;
                break;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (target == null) {
            dyListener.onFail("请先安装抖音");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(target);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(contentUri));
        // Lets the receiving app read the stream URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            LogUtil.d("QUALELIO-SHARE", "share to douyin " + appId + ": " + contentUri);
            activity.startActivity(intent);
            // Success means only that the intent was started; onCancel is not called anywhere in
            // this class.
            dyListener.onSuccess();
        } catch (ActivityNotFoundException e) {
            dyListener.onFail("抖音无法接收分享: " + e.getMessage());
        }
    }

    public interface DouYinListener {
        void onSuccess();

        void onFail(String errMsg);

        void onCancel();
    }
}
