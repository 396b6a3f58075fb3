/*
 * Hosts the web login page in a WebView dialog and turns its internal "qualelio<appId>://"
 * navigations into login results. Once the page loads, the SDK's ready parameters are passed into
 * window.QualelioSDKReady. A "login" URI either reports an error, hands off to a native
 * third-party login, or trades the returned code for a token. That token is saved, the login
 * WebSocket is opened and onSuccess is called. Results go to the shared
 * QualelioSDKLogin.loginResult, which is captured once in the constructor.
 */
package com.qualelio.login;

import android.app.Activity;
import android.net.Uri;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.taomeesdk.Token;
import com.qualelio.taomeesdk.TokenHandler;
import com.qualelio.taomeesdk.TokenManager;
import com.qualelio.util.LogUtil;
import com.qualelio.util.WebviewDialog;

import org.json.JSONObject;

public class LoginDialog extends WebviewDialog {
    /**
     * Captured at construction, so a listener assigned to QualelioSDKLogin.loginResult later is
     * not seen by this dialog.
     */
    private final LoginResult loginResult;
    /**
     * Set in doLogin before fetchToken and read again in the asynchronous success callback, both
     * to tag the token and to report the login type.
     */
    private String loginType;
    private final String appId;

    public LoginDialog(Activity activity, String url, int type) {
        super(activity, type);
        appId = QualelioSDK.getInstance().getAppId();
        loginResult = QualelioSDKLogin.loginResult;
        // The page starts loading from inside the constructor, so callers only construct and show
        // the dialog.
        loadPage(url);
    }

    public LoginDialog(Activity activity, String url) {
        this(activity, url, DIALOG_SIZE_NORMAL);
    }

    /**
     * 登录时, 如果取消或关闭, 返回onCancel
     */
    @Override
    public void cancel() {
        // Every cancel path reports onCancel, including the page's "close" command. Success and
        // error paths use dismiss() instead, which does not go through this override, so they do
        // not also report a cancel.
        loginResult.onCancel();
        super.cancel();
    }

    @Override
    protected void afterPageLoaded() {
        super.afterPageLoaded();
        // readyParams is inserted raw into the JavaScript call, so it must already be a valid JS
        // expression such as a JSON object literal.
        String readyParams = QualelioSDKLogin.getInstance().getLoginReadyParam();
        LogUtil.d("ready params: " + readyParams);
        wv.evaluateJavascript("window.QualelioSDKReady(" + readyParams + ")", (value) -> LogUtil.d("CALLBACK FROM QualelioSDKReady: " + value));
    }

    protected void loadPage(String url) {
        setBackHidden();
        super.loadWebPage(url);
        super.handleWebviewUrl((wv, webUrl) -> {
            return this.handleScheme(webUrl);
        });

    }

    protected boolean handleScheme(String url) {
        Uri uri = Uri.parse(url);
        String schemaHeader = "qualelio" + this.appId;

        // Unlike the other web dialogs, a matching URI does not dismiss here; each branch of
        // doLogin decides whether to dismiss.
        if (uri.getScheme().equals(schemaHeader)) {
            this.catchJsUri(uri);
            return true;
        } else {
            return this.handleOutlinks(url, uri);
        }
    }

    /**
     * Catch login uri and doLogin.
     * @param uri One internal uri like: xxx://login?stuff=value&...
     */
    protected void catchJsUri(Uri uri) {
        String host = uri.getAuthority();

        switch(host) {
            case "close":
                cancel();
                break;
            case "login":
                doLogin(uri);
                break;
        }
    }

    private void doLogin(Uri uri) {

        // getPath() is null for a URI without a path, for example
        // "qualelio<appId>://login?code=…", which would throw here.
        if(uri.getPath().equals("/error")) {
            String message = uri.getQueryParameter("message");
            JSONObject detail = getErrDescription(uri);

            loginResult.onFail(new Error(Error.Code.LOGIN_ERROR, detail, message));
            dismiss();
            return;
        } else if(uri.getPath().equals("/third")) {
            doThirdLoginHandler(uri);
            dismiss();
            return;
        }


        // Any path other than "/error" or "/third" is treated as a successful page login carrying
        // code, uid and login_type query values.
        String code = uri.getQueryParameter("code");
        String uid = uri.getQueryParameter("uid");
        loginType = uri.getQueryParameter("login_type");

        fetchToken(code, uid);
    }

    private void fetchToken(String code, String uid) {
        // The dialog stays open until the token exchange calls back; both outcomes then dismiss
        // it.
        TokenHandler.transTokenByCode(code, new TokenHandler.AfterTokenTransformed() {
            @Override
            public void success(Token t) {
                LogUtil.d("QUALELIO-LOGIN", "获取Token成功!!!");
                dismiss();

                // The type comes from the page's login_type and is stored with the token before
                // saving.
                t.setType(loginType);
                TokenManager manager = new TokenManager();
                manager.saveToken(t);

                // The WebSocket is opened only after the token has been saved, and onSuccess is
                // called last.
                QualelioSDKLogin.getInstance().openLoginWs();

                loginResult.onSuccess(t.token, uid, loginType);
            }

            @Override
            public void fail(String msg) {
                dismiss();
                loginResult.onFail(new Error(Error.Code.TOKEN_ERROR, null, msg));
            }
        });
    }

    /**
     * 提供原生组件拉起第三方登录的入口
     */
    private void doThirdLoginHandler(Uri uri) {
        // A null activity fails immediately, before any third-party SDK is touched.
        if (super.gameActivity == null) {
            loginResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR, null, "game activity"));
            return;
        }
        String type = uri.getQueryParameter("type");
        String scope =  QualelioSDKLogin.userScope;
        int screenDir = QualelioSDKLogin.layoutType;
        QualelioSDK sdk =  QualelioSDK.getInstance();

        // Types other than "wechat", "qq" and "number" do nothing and report no result. A missing
        // type is null, and switching on null throws.
        switch (type) {
            case "wechat":
                WechatLoginMgr wl = new WechatLoginMgr();
                wl.thirdLogin(gameActivity, sdk.getWxAppId(), scope, screenDir);
                break;
            case "qq":
                QQLoginMgr ql = new QQLoginMgr();
                ql.thirdLogin(gameActivity, sdk.getQQAppId(), scope, screenDir);
                break;
            case "number":
                PhoneNumberLoginMgr pl = new PhoneNumberLoginMgr();
                // The phone-number flow takes an empty app id here; PhoneNumberLoginMgr reads its
                // own id from the SDK.
                pl.thirdLogin(gameActivity, "", scope, screenDir);
                break;
        }
    }
}
