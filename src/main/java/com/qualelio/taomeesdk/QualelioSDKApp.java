/*
 * Registers a foreground and background listener on the Application through AppFBHepler. Each time
 * the app comes to the front, a new TokenManager reloads the cached token; going to the back only
 * logs.
 */
package com.qualelio.taomeesdk;

import android.app.Application;

import com.qualelio.util.AppFBHepler;
import com.qualelio.util.LogUtil;

public class QualelioSDKApp {

    public void setUserApp(Application app) {
        LogUtil.d("setUserApp:"+app.getApplicationContext());

        AppFBHepler appHepler = new AppFBHepler();
        appHepler.register(app, new AppFBHepler.OnAppStatusListener(){
            @Override
            public void onFront() {
                LogUtil.d("APP IS ON FRONT");

                TokenManager tokenManager = new TokenManager();
                tokenManager.initCachedToken();
            }

            @Override
            public void onBack() {
                LogUtil.d("APP IS ON BACK");
            }
        });
    }

}
