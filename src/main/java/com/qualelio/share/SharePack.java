/*
 * Mutable holder for one share request: its type, text fields, URLs, video path and a thumbnail
 * given in any of four forms. Managers read it through the getters. ThirdShareMgr.getShareImg uses
 * the first thumbnail form that is set, checking the Bitmap first.
 */
package com.qualelio.share;

import android.graphics.Bitmap;

public class SharePack {
    public static final int SHARE_TYPE_URL = 1;//网页
    public static final int SHARE_TYPE_IMG = 2;//图片
    public static final int SHARE_TYPE_VIDEO = 3;//视频
    private int type;
    private String title;
    private String description;

    //Thumb image configuration, support file path, b64string, byte array or Bitmap object, choose the specific configuring method by application scenes.
    private String thumbUrl;//Thumb Image url
    private String thumbB64data;//Thumb Image base64 encoded string
    private byte[] thumbByteArray;//Thumb Image bitmap byte array
    private Bitmap thumb;//Thumb Bitmap

    private String primaryUrl;//分享的网页链接
    private String secondaryUrl;
    private String text;//分享文本内容
    private String videoUrl;

    /**
     * Out-of-range types fall back to URL: 0 or 4 become SHARE_TYPE_URL, while 2 stays an image
     * share.
     */
    public SharePack(int type){
        if(type > SHARE_TYPE_VIDEO || type < SHARE_TYPE_URL){
            this.type = SHARE_TYPE_URL;
        }else {
            this.type = type;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * No range check here, so any int can be stored; managers then take their default branches.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setThumbUrl(String thumbUrl) {
        if (thumbUrl.startsWith("file://")) {
            this.thumbUrl = thumbUrl.substring(7);
        }else {
            this.thumbUrl = thumbUrl;
        }
    }

    public void setThumbB64data(String thumbB64data) {
        this.thumbB64data = thumbB64data;
    }

    public void setThumbByteArray(byte[] thumbByteArray) {
        this.thumbByteArray = thumbByteArray;
    }

    public void setThumbImg(Bitmap thumb) {
        this.thumb = thumb;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getThumbB64data() {
        return thumbB64data;
    }

    public byte[] getThumbByteArray() {
        return thumbByteArray;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
