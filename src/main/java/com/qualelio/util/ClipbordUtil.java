package com.qualelio.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Holds one ClipboardManager for the process and copies plain text to the system clipboard.
 */
public class ClipbordUtil {

    private static ClipboardManager cbMgr;
    private static ClipbordUtil instance;

    private ClipbordUtil(Context context) {
        cbMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Only the first call's context is used; later contexts are ignored once the instance exists.
     */
    public static ClipbordUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ClipbordUtil(context);
        }
        return instance;
    }

    public void cpText(String text) {
        // Uses a fixed label for the clip.
        this.cpText(text, "复制内容");
    }

    public void cpText(String text, String desc) {
        ClipData clip = ClipData.newPlainText(desc, text);
        cbMgr.setPrimaryClip(clip);
    }
}
