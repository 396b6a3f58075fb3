/*
 * Copies the QQ_APPID preference into the shared QualelioSDK instance at startup; when the
 * preference is unset, an empty string is stored.
 */
package com.qualelio.taomeesdk;

import android.util.Log;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;

public class QualelioSDKCordovaQQ extends CordovaPlugin {
    final String LOG_TAG = "QQ_PLUGIN";

    @Override
    protected void pluginInitialize() {
        Log.d(LOG_TAG, "qq plugin initialize");
        super.pluginInitialize();

        CordovaPreferences prefs = webView.getPreferences();
        String appId = prefs.getString("QQ_APPID", "");
        QualelioSDK.getInstance().setQQAppId(appId);
    }

}
