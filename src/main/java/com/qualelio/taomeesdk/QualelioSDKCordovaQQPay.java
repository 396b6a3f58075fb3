/*
 * At startup, replaces the shared QQ app id with the QQPAY_APPID preference, but only when a
 * non-empty QQ app id is already set, so the outcome depends on which plugin initialized first.
 */
package com.qualelio.taomeesdk;

import android.text.TextUtils;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;

public class QualelioSDKCordovaQQPay extends CordovaPlugin {
    final String LOG_TAG = "QQPAY_PLUGIN";

    @Override
    protected void pluginInitialize() {
        Log.d(LOG_TAG, "qqpay plugin initialize");
        super.pluginInitialize();

        // 如果qq appid已存在,就改用QQPay的appid
        String qqAppId = QualelioSDK.getInstance().getQQAppId();
        if (qqAppId != null && !TextUtils.isEmpty(qqAppId)) {
            CordovaPreferences prefs = webView.getPreferences();
            // When QQPAY_APPID is unset, the existing id is overwritten with an empty string.
            String appId = prefs.getString("QQPAY_APPID", "");
            QualelioSDK.getInstance().setQQAppId(appId);
        }
    }

}
