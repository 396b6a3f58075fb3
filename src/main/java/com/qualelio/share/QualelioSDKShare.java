/*
 * Holds the process-wide share state: the result callback that every manager reports to, an
 * optional list of allowed share types, and the popup window currently shown. Managers call
 * shareResult directly, so setShareCallback has to run before any share.
 */
package com.qualelio.share;

import android.app.Activity;
import android.view.Gravity;

import java.util.ArrayList;

public class QualelioSDKShare {

    private static QualelioSDKShare instance = new QualelioSDKShare();

    public static ShareResult shareResult;
    /**
     * Raw list handed to QualelioSharePopupWindow.setTypes; its entries are compared with the
     * window's string keys, such as "qq".
     */
    public static ArrayList shareTypes;

    public static QualelioSharePopupWindow pw;

    private QualelioSDKShare(){}

    public static QualelioSDKShare getInstance(){
        return instance;
    }

    public void setShareCallback(ShareResult shareCallback){
        this.shareResult = shareCallback;
    }

    public void setShareTypes(ArrayList types){
        this.shareTypes = types;
    }

    /**
     * Any open window is dismissed first, so only one popup is kept in pw. shareTypes, when set,
     * replaces the new window's default list before the window is shown along the bottom of the
     * activity's decor view.
     */
    public void popupShareWindow(Activity activity, SharePack pack){
        if(pw != null){
            pw.dismiss();
        }
        pw = new QualelioSharePopupWindow(activity,pack);
        if(shareTypes != null){
            pw.setTypes(shareTypes);
        }
        pw.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT,0,0);
    }

    public void closeShareWindow(){
        if(pw != null){
            pw.dismiss();
        }
    }
}
