/*
 * Supplies the permission items the privacy dialog renders: createPrivacy builds an item from a
 * title, a description and either a drawable id or a Bitmap, and the preset subclasses fix those
 * three values for common permissions. All item classes are inner, non-static classes, so each
 * needs a PrivacyUtil instance to be created, as in util.new CameraPrivacy().
 */
package com.qualelio.util;

import android.graphics.Bitmap;

import com.qualelio.taomeesdk.R;

/**
 * 隐私权限窗口工厂，产生不同的隐私权限组件
 */
public class PrivacyUtil {

    /**
     * 创建隐私提示组件
     * @param title 段落标题
     * @param description 权限描述
     * @param resId 图片资源ID
     * @return
     */
    public PrivacyItem createPrivacy(String title, String description, int resId) {
        return new PrivacyItem(title, description, resId);
    }

    /**
     * 创建隐私提示组件
     * @param title 段落标题
     * @param description 权限描述
     * @param icon Bitmap格式图片
     * @return
     */
    public PrivacyItem createPrivacy(String title, String description, Bitmap icon) {
        return new PrivacyItem(title, description, icon);
    }


    /**
     * Each preset passes a fixed title, description and bundled drawable id, so only the
     * resource-id icon field is set.
     */
    public class StoragePrivacy extends PrivacyItem {
        public StoragePrivacy() {
            super("存储权限", "实现App资源和更新文件的保存与使用", R.drawable.storage);
        }
    }

    public class LocationPrivacy extends PrivacyItem {
        public LocationPrivacy() {
            super("位置权限", "读取当前手机所处的地理位置信息", R.drawable.location);
        }
    }

    public class DevicePrivacy extends PrivacyItem {
        public DevicePrivacy() {
            super("设备信息", "读取唯一设备识别符，保障账号使用安全", R.drawable.device);
        }
    }


    public class CameraPrivacy extends PrivacyItem {
        public CameraPrivacy() {
            super("相机权限", "调用手机摄像头，进行拍照、摄像等功能", R.drawable.camera);
        }
    }

    public class GalleryPrivacy extends PrivacyItem {
        public GalleryPrivacy() {
            super("相册权限", "读取手机中相册的照片等", R.drawable.gallery);
        }
    }

    public class AudioPrivacy extends PrivacyItem {
        public AudioPrivacy() {
            super("麦克风权限", "使用手机麦克风录音权限", R.drawable.audio);
        }
    }

    /**
     * Plain holder that PrivacyDialogUtil reads field by field; each constructor fills one icon
     * source and leaves the others null or 0. The constructors are package-private, so code
     * outside this package gets items through createPrivacy or the presets.
     */
    public class PrivacyItem {
        public String title;
        public String description;
        public String iconResName;
        public int iconResId;
        public Bitmap iconImg;

        /**
         * Stores a drawable name, which the dialog resolves by reflection only when no Bitmap or
         * non-zero id is set.
         */
        PrivacyItem(String title, String description, String icon) {
            setTitle(title);
            setDescription(description);
            setIcon(icon);
        }

        PrivacyItem(String title, String description, int resId) {
            setTitle(title);
            setDescription(description);
            setIconResId(resId);
        }


        PrivacyItem(String title, String description, Bitmap icon) {
            setTitle(title);
            setDescription(description);
            setIconImg(icon);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setIcon(String resName) {
            this.iconResName = resName;
        }

        public void setIconResId(int resId) {
            this.iconResId = resId;
        }

        public void setIconImg(Bitmap icon) {
            this.iconImg = icon;
        }
    }
}
