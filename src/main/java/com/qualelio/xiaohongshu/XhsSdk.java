/*
 * shareImg and shareVideo differ only in the MIME type given to send. send checks that the target
 * package is installed, builds a content URI for the file and starts an ACTION_SEND intent
 * carrying that URI and the text. It then reports to the listener. initSdk and setShareListener
 * have to run first.
 */
package com.qualelio.xiaohongshu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.qualelio.util.LogUtil;

import java.io.File;

/**
 * Shares an image or a video with its text to the Xiaohongshu app through Android's send intent;
 * the file goes out as a content URI of the authority given at init.
 */
public class XhsSdk {
    private static final String XHS_PACKAGE = "com.xingin.xhs";
    private static final XhsSdk instance = new XhsSdk();

    private String appId;
    /**
     * FileProvider authority; it must match a provider declared in the manifest whose paths cover
     * every shared file, or getUriForFile throws IllegalArgumentException.
     */
    private String authorities;
    private ShareListener shareListener;

    private XhsSdk() {
    }

    public static XhsSdk getInstance() {
        return instance;
    }

    public void initSdk(Activity activity, String appId, String authorities) {
        this.appId = appId;
        this.authorities = authorities;
    }

    public void setShareListener(ShareListener listener) {
        this.shareListener = listener;
    }

    public void shareImg(Activity activity, String path, String text) {
        send(activity, path, text, "image/*");
    }

    public void shareVideo(Activity activity, String path, String text) {
        send(activity, path, text, "video/*");
    }

    private void send(Activity activity, String path, String text, String mimeType) {
        // No listener means no share at all.
        if (shareListener == null) {
            return;
        }
        try {
            // Used only to detect the package; a NameNotFoundException ends the share with
            // onError.
            activity.getPackageManager().getPackageInfo(XHS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            shareListener.onError("请先安装小红书");
            return;
        }
        try {
            // A path outside the provider's configured roots throws IllegalArgumentException,
            // which is caught below and reported through onError.
            Uri uri = FileProvider.getUriForFile(activity, authorities, new File(path));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(XHS_PACKAGE);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            LogUtil.d("QUALELIO-SHARE", "share to xiaohongshu " + appId + ": " + uri);
            activity.startActivity(intent);
            // onComplete gets the content URI string and only means the intent was started;
            // onCancel is not called by this class.
            shareListener.onComplete(uri.toString());
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            shareListener.onError("小红书分享失败: " + e.getMessage());
        }
    }

    public interface ShareListener {
        void onComplete(String s);

        void onError(String s);

        void onCancel();
    }
}
