/*
 * Shows the player's account (personal) pages in a WebView dialog and reports logout and error
 * events through the shared QualelioSDKLogin.personalResult. Internal "qualelio<appId>://" URIs
 * are handled and then always close the dialog. URLs on the account host may clear the stored
 * token when r=login, and resize the dialog when r points away from the "me" pages. Every other
 * URL goes to the base class's outlink handling.
 */
package com.qualelio.login;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;
import com.qualelio.util.WebviewDialog;

import org.json.JSONObject;

public class PersonalDialog extends WebviewDialog {
    /**
     * Captured when the dialog is built, so later reassignment of QualelioSDKLogin.personalResult
     * does not reach this dialog.
     */
    private final PersonalResult personalResult;

    public PersonalDialog(Activity activity, int type) {
        super(activity, type);
        personalResult = QualelioSDKLogin.personalResult;
    }

    public void loadPage(String url) {
        super.setBackHidden();
        super.loadWebPage(url);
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
        if (uri.getScheme().equals(schemaHeader)) {
            this.catchJsUri(uri);
            // Every internal URI closes the dialog, so "me/logout" both reports onLogout and
            // dismisses.
            this.dismiss();
            return true;
        }
        // Matching uses the exact host. After any token clearing and resizing, the URL still falls
        // through to handleOutlinks.
        if ( TextUtils.equals(uri.getHost(), accountHost())) {
            String r = uri.getQueryParameter("r");
            // A page that sends the user back to login means the saved token is no longer usable,
            // so it is cleared locally before the user signs in again.
            if ( TextUtils.equals(r, "login") ) {
                LogUtil.d("页面url中r=login, 清空token，准备重新登录");
                QualelioSDK.getInstance().clearUserToken();
            }
            // r不是我的页面(r=me 或 r=me/...)时, 调整dialog尺寸
            if (r != null && !TextUtils.equals(r.toLowerCase(), "me") && !r.toLowerCase().startsWith("me/")) {
                // Example: r=pay resizes to the normal size, while r=me, r=ME or r=me/info keep
                // the current size, and no r query value changes nothing.
                this.resizeWindow(DIALOG_SIZE_NORMAL);
            }
        }
        return this.handleOutlinks(url, uri);
    }

    /**
     * Catch internal uri.
     * @param uri One internal uri like: xxx://me/logout
     */
    protected void catchJsUri(Uri uri) {
        String host = uri.getAuthority();

        switch (host) {
            case "close":
                cancel();
                break;
            case "me":
                handleMeUri(uri);
                break;
        }
    }

    protected void handleMeUri(Uri uri) {
        String path = uri.getPath();
        // "/switch" and "/logout" both end the session from the SDK's point of view, so both
        // report onLogout. Other paths are ignored.
        switch (path) {
            case "/switch":
            case "/logout":
                personalResult.onLogout();
                break;
            case "/error":
                JSONObject errInfo = getErrDescription(uri);
                String message = uri.getQueryParameter("message");
                personalResult.onError(new Error(Error.Code.PERSONAL_ERROR, errInfo, message));
                break;
        }
    }
}
