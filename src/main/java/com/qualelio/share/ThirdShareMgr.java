/*
 * Base class for the platform share managers. The constructor stores the pack and activity and
 * derives the FileProvider authority; subclasses then set appId, call hasAppId and implement
 * share(). The helpers validate packs, report failures to QualelioSDKShare.shareResult, resolve
 * the thumbnail to a Bitmap and turn a file path into a readable content URI. sharePack and
 * listener are static, so every instance reads the pack from the most recently constructed
 * manager.
 */
package com.qualelio.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.IQualelioThirdListener;
import com.qualelio.util.LogUtil;

import java.io.File;

public abstract class ThirdShareMgr {
    protected static SharePack sharePack;
    protected Activity gameActivity;
    protected String appId;
    /**
     * Becomes "<package>.fileprovider". getUriForFile throws IllegalArgumentException unless a
     * FileProvider with this authority is declared and covers the file's path.
     */
    protected String authorities;
    protected static IQualelioThirdListener listener;

    public ThirdShareMgr(SharePack sharePack, Activity gameActivity) {
        this.sharePack = sharePack;
        this.gameActivity = gameActivity;
        this.authorities = gameActivity.getPackageName() + ".fileprovider";
    }

    public void setSharePack(SharePack sharePack) {
        this.sharePack = sharePack;
    }

    /**
     * Replaces the static pack, which changes what every existing manager shares, and then shares
     * it.
     */
    public void share(SharePack sharePack) {
        setSharePack(sharePack);
        share();
    }

    protected boolean hasAppId(){
        // A false return has already notified shareResult, so callers only need to stop.
        if(appId == null || TextUtils.isEmpty(appId)){
            QualelioSDKShare.shareResult.onFail(new Error(Error.Code.APPID_REQUIRED));
            return false;
        }
        return true;
    }

    /**
     * Decodes the whole image only to test it for null; WechatShareMgr.shareImg then decodes it a
     * second time.
     */
    protected boolean checkImageObj(){
        Bitmap thumb = getShareImg();
        if(thumb == null){
            QualelioSDKShare.shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR,null,"请选择需要分享的图片"));
            return false;
        }
        return true;
    }

    /**
     * Checks stop at the first failure, so only one error is reported. A title of 64 characters
     * passes and 65 fails; a description fails above 1000. A null title or description passes.
     */
    protected boolean checkUrlObj(){
        ShareResult shareResult = QualelioSDKShare.shareResult;
        String url = sharePack.getPrimaryUrl();
        if(TextUtils.isEmpty(url)){
            shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR,null,"链接不能为空!"));
            return false;
        }
        String title = sharePack.getTitle();
        if(!TextUtils.isEmpty(title) && title.length() > 64){
            shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR,null,"标题长度不能超过64个字符"));
            return false;
        }
        String description = sharePack.getDescription();
        if(!TextUtils.isEmpty(description) && description.length() > 1000){
            shareResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR,null,"描述长度不能超过1000个字符"));
            return  false;
        }
        return true;
    }

    protected String getFileContentUri(Context context, String path) {
        File file = new File(path);
        LogUtil.d("QUALELIO-SHARE", "Share File path: " + path + ", size: " + file.length());
        Uri photoURI = FileProvider.getUriForFile(context,
                authorities,
                file);
        // Grants read access on the URI to two fixed package names so those apps can open the file
        // behind it.
        context.grantUriPermission("com.ss.android.ugc.aweme",photoURI,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.aweme.lite",photoURI,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        System.out.println("Share File Content Uri: " + photoURI);
        return  photoURI.toString();
    }

    /**
     * Precedence is Bitmap, then non-empty byte array, then non-empty base64, then non-empty path.
     * The first form present wins even if it fails to decode: a byte array that is not an image
     * returns null without trying base64 or the path.
     */
    protected Bitmap getShareImg(){
        Bitmap thumb = sharePack.getThumb();
        if(thumb != null){
            return thumb;
        }else{
            byte[] thumbByteArray = sharePack.getThumbByteArray();
            if(thumbByteArray != null && thumbByteArray.length > 0){
                return decodeImgByteArray(thumbByteArray);
            }else{
                String thumbB64 = sharePack.getThumbB64data();
                if(!TextUtils.isEmpty(thumbB64)){
                    // Malformed base64 makes Base64.decode throw IllegalArgumentException, which
                    // counts as no image.
                    try {
                        byte[] imgByteArray = Base64.decode(thumbB64,Base64.DEFAULT);
                        return decodeImgByteArray(imgByteArray);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                }else {
                    String thumbUrl = sharePack.getThumbUrl();
                    if(!TextUtils.isEmpty(thumbUrl)){
                        // BitmapFactory.decodeFile returns null for a missing or undecodable file.
                        return BitmapFactory.decodeFile(thumbUrl);
                    }else{
                        return null;
                    }
                }
            }
        }
    }

    protected String getImgUrl() {
        return sharePack.getThumbUrl();
    }

    protected String getVideoUrl() {
        return sharePack.getVideoUrl();
    }

    private Bitmap decodeImgByteArray(byte[] decodedByte){
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    public abstract void share();
}
