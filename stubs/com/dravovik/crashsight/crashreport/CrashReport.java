/*
 * Stand-in for the crash-reporting SDK, which is not served: it only records its settings, and
 * reports nothing anywhere.
 */
package com.dravovik.crashsight.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static String serverUrl;
    private static String appId;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String crashAppId, boolean debug) {
        appId = crashAppId;
        Log.d("CrashReport", "crash reporting stand-in: " + appId + " -> " + serverUrl + ", debug " + debug);
    }
}
