/*
 * Routes activity results from third-party login and share flows to their handlers, chosen by one
 * static type string. The constructor taking a type only writes the shared static listenerType, so
 * the last value set decides routing for every instance, including the singleton from getInstance.
 * "qqshare" and "qqlogin" go to a new QQLoginMgr with the type passed along, "wbshare" goes to
 * WeiboShareMgr, and null or other values are ignored.
 */
package com.qualelio.taomeesdk;

import android.content.Intent;

import com.qualelio.login.QQLoginMgr;
import com.qualelio.share.WeiboShareMgr;
import com.qualelio.util.LogUtil;

public class IQualelioThirdListener {

    public static String listenerType;

    private final static IQualelioThirdListener instance = new IQualelioThirdListener();

    public static IQualelioThirdListener getInstance(){
        return instance;
    }

    private IQualelioThirdListener(){
    }

    public IQualelioThirdListener(String listenerType){
        IQualelioThirdListener.listenerType = listenerType;
    }

    public void onResultListener (int requestCode, int resultCode, Intent data){

        LogUtil.d("QUALELIO-LISTENER","listener type: =================== " + listenerType);

        if(listenerType!=null){
            switch (listenerType) {
                case "qqshare":
                case "qqlogin":
                    QQLoginMgr qqLoginMgr = new QQLoginMgr();
                    qqLoginMgr.onResultListener(requestCode, resultCode, data, listenerType);
                    break;
                case "wbshare":
                    WeiboShareMgr.onShareListener(requestCode, resultCode, data);
                    break;
                default:
                    break;
            }
        }
    }
}
