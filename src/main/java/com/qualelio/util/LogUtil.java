/*
 * Writes debug logs only when DEBUG_MODE is on, and sends statistics as GET requests to
 * QualelioSDK.loginHost through UrlRequestUtil, building each URL with the app ID and the route in
 * the r parameter. The client-info and logout requests also send the user ID, and the login,
 * logout and client-info requests send the current token, so these three need QualelioSDK to hold
 * a user token first.
 */
package com.qualelio.util;

import android.net.Uri;
import android.util.Log;

import com.qualelio.taomeesdk.QualelioSDK;

public class LogUtil {

    /**
     * Boxed Boolean, so setting it to null makes each d call throw when it is unboxed.
     */
    public static Boolean DEBUG_MODE = false;

    public static void d(String msg) {
        d("QUALELIO-SDK", msg);
    }

    public static void d(String tag, String msg) {
        if (DEBUG_MODE) {
            Log.d(tag, msg);
        }
    }

    public static void addCustomLog(String uid, String stid, String sstid, String item) {
        UrlRequestUtil reqUtil = new UrlRequestUtil();
        String url = QualelioSDK.loginHost + "?r=statistics/custom";
        url += "&appid=" + QualelioSDK.getInstance().getAppId();
        // Values are URL-encoded, so reserved characters stay inside their parameter.
        url += "&stid=" + Uri.encode(stid) + "&sstid=" + Uri.encode(sstid);
        url += "&item=" + Uri.encode(item) + "&uid=" + Uri.encode(uid);
        reqUtil.getRequest(url);
    }

    public static void saveClientInfo() {
        UrlRequestUtil reqUtil = new UrlRequestUtil();
        String url = QualelioSDK.loginHost + "?r=statistics/saveClientInfo";
        url += "&appid=" + QualelioSDK.getInstance().getAppId();
        // Reads the SDK's current token; TokenManager.saveToken stores it before calling here.
        url += "&uid=" + QualelioSDK.getInstance().getUserToken().userId;
        url += "&token=" + QualelioSDK.getInstance().getUserToken().token;
        url += "&version=" + QualelioSDK.getInstance().getSdkVersion();
        // The device info is URL-encoded, so any spaces or reserved characters in it stay inside
        // this one parameter.
        url += "&device_info=" + Uri.encode(MobileInfoUtil.info());
        reqUtil.getRequest(url);
    }

    public static void addUserLogoutRecord() {
        UrlRequestUtil reqUtil = new UrlRequestUtil();
        String url = QualelioSDK.loginHost + "?r=statistics/addLoginoutRecord";
        url += "&appid=" + QualelioSDK.getInstance().getAppId();
        url += "&uid=" + QualelioSDK.getInstance().getUserToken().userId;
        url += "&token=" + QualelioSDK.getInstance().getUserToken().token;
        // Unix time in whole seconds.
        long logout_time = System.currentTimeMillis() / 1000L;
        url += "&logout_time=" + logout_time;
        reqUtil.getRequest(url);
    }

    public static void addUserLoginRecord() {
        UrlRequestUtil reqUtil = new UrlRequestUtil();
        // Same route as the logout record; this one sends login_time in place of logout_time, and
        // no uid.
        String url = QualelioSDK.loginHost + "?r=statistics/addLoginoutRecord";
        url += "&appid=" + QualelioSDK.getInstance().getAppId();
        url += "&token=" + QualelioSDK.getInstance().getUserToken().token;
        long login_time = System.currentTimeMillis() / 1000L;
        url += "&login_time=" + login_time;
        reqUtil.getRequest(url);
    }
}
