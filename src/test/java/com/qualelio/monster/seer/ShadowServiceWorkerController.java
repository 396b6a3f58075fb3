package com.qualelio.monster.seer;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so the platform's ServiceWorkerController throws; Cordova
 * only hands it a client when it builds its WebView client. This one takes it and does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    /**
     * Each call builds a fresh controller, so nothing one caller sets is kept for the next.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null, since by the class comment Cordova only hands this controller a client.
                // Any caller that reads settings from it would get a NullPointerException.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
