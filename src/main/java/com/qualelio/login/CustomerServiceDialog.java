/*
 * Shows a customer-service web page in a WebView dialog whose back control is hidden. Each URL the
 * page navigates to goes through handleScheme. A URL whose scheme is "qualelio" plus the app id is
 * an internal command, and only "close" is acted on; any other URL is handed to the base class's
 * outlink handling.
 */
package com.qualelio.login;

import android.app.Activity;
import android.net.Uri;

import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.WebviewDialog;

public class  CustomerServiceDialog extends WebviewDialog {
    public CustomerServiceDialog(Activity activity, int type) {
        super(activity, type);
    }

    public void loadPage(String url) {
        super.setBackHidden();
        super.loadWebPage(url);
        // The lambda's boolean result tells the base class whether this URL was consumed.
        super.handleWebviewUrl( (wv, webUrl) -> {
            return handleScheme(webUrl);
        });
    }

    /**
     * @param url 页面url
     * @return boolean
     */
    protected boolean handleScheme(String url) {
        Uri uri = Uri.parse(url);
        String schemaHeader = "qualelio" + QualelioSDK.getInstance().getAppId();
        // getScheme() gives null for a URL without a scheme, so such a URL fails here with a
        // NullPointerException.
        if (uri.getScheme().equals(schemaHeader)) {
            this.catchJsUri(uri);
            // Every internal URI dismisses the dialog after catchJsUri, so after "close" the
            // dialog is both cancelled and dismissed.
            this.dismiss();
            return true;
        }
        return this.handleOutlinks(url, uri);
    }

    /**
     * Catch internal uri.
     * @param uri One internal uri like: xxx://close
     */
    protected void catchJsUri(Uri uri) {
        String host = uri.getAuthority();

        // Unrecognised hosts fall through with no effect, and the dismiss in handleScheme still
        // closes the dialog.
        switch (host) {
            case "close":
                cancel();
                break;
        }
    }

}
