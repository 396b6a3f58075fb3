/*
 * Drives account login: tmLogin reuses a valid cached token, refreshes an expired one, or else
 * builds an account-page URL and shows it in a LoginDialog on the stored activity. After a token
 * login succeeds, openLoginWs opens a WebSocket that authenticates with the token, starts a
 * 45-second ping loop once the server answers result 0, and shows pushed messages. State lives in
 * static fields (activity, layout, scope, callbacks, dialog) and in the singleton's socket,
 * heartbeat handler and HTTP client. setLoginCallback must run before any login, and an activity
 * must be stored before personal, customer or antiAddiction can open anything.
 */
package com.qualelio.login;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.taomeesdk.Token;
import com.qualelio.taomeesdk.TokenHandler;
import com.qualelio.taomeesdk.TokenManager;
import com.qualelio.util.DateUtil;
import com.qualelio.util.LogUtil;
import com.qualelio.util.ScreenUtil;
import com.qualelio.util.UuidUtil;
import com.qualelio.util.WebSocketUtil;
import com.qualelio.util.WebviewDialog;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * Singleton login entry point. Activity, layout type, callbacks and scope are kept in static
 * fields, so the last call to initial(), initLogin() or tmLogin() decides which activity, and the
 * last initial() or initLogin() which layout, every later dialog uses.
 */
public class QualelioSDKLogin {
    /**
     * Sent URL-encoded in the account-page URLs built here and raw in the third-party URL and the
     * WebSocket authentication message; if encoding throws, the encoded forms fall back to
     * android_sdk.
     */
    public String tad = "android_sdk";

    /**
     * Read once, when the singleton is built during class initialization; initLogin and the URL
     * builders use this copy, while personal(), customer() and the socket messages ask QualelioSDK
     * again.
     */
    private final String appId = QualelioSDK.getInstance().getAppId();
    public static final int LAYOUT_DIALOG_LANDSCAPE = 1;
    public static final int LAYOUT_DIALOG_PORTRAIT = 2;
    public static final int LAYOUT_FULLSIZE = 3;

    /**
     * Copied from QualelioSDK.loginHost when this class initializes; each account-page URL here is
     * this host followed by a query that starts with ?r=.
     */
    public static String loginHost = QualelioSDK.loginHost;
    public static String loginWsUrl = "wss://account.example/v3/ws/";

    private static Activity gameActivity;
    public static LoginResult loginResult;
    public static PersonalResult personalResult;
    public static String userScope = "";
    private static String availableLoginType;

    /** 手机类型，1-横屏，2-竖屏，3-全屏 */
    public static int layoutType = LAYOUT_DIALOG_LANDSCAPE;

    private static LoginDialog loginDialog; //用户登录对话框
    /**
     * Socket from the latest openLoginWs call; hasUserToken closes this one, with code 3000, when
     * no token is cached.
     */
    private WebSocket loginWs;
    /**
     * Built with the no-argument Handler constructor, so heartbeat runs are posted to the looper
     * of the thread that builds the singleton.
     */
    private final Handler heartBeatHandler = new Handler();
    private Runnable heartBeatRunnable;
    /**
     * Static and shared by every socket this class opens; it only grows, so once three reconnects
     * have happened, later failures open no new socket.
     */
    private static int wsReconnectTimes = 0;

    private OkHttpClient wsHttpClient;

    public void setTad(String tad){
        this.tad = tad;
    }
    /**
     * setAvailableLoginType and setSupportLoginType write the same field, and both getters read
     * it, so the last setter call wins.
     */
    public void setAvailableLoginType(String type) {
        availableLoginType= type;
    }
    public void setSupportLoginType(String loginType){
        availableLoginType = loginType;
    }
    public String getSupportLoginType(){
        return availableLoginType;
    }

    public String getAvailableLoginType() {
        return availableLoginType;
    }

    public String getLoginReadyParam(){
        JSONObject params = new JSONObject();
        // A missing type becomes Boolean false rather than null, e.g. null gives
        // {"availableLoginChannel":false} and "wechat" gives {"availableLoginChannel":"wechat"}.
        Object type = getAvailableLoginType();
        if (type == null) {
            type = false;
        }
        params.put("availableLoginChannel", type);
        return params.toJSONString();
    }
    public void initial(Activity activity) {
        // The value from ScreenUtil.orientation is stored unchanged as the layout type;
        // gotoAuthorizationHandler later resets it to landscape if it falls outside 1 to 5.
        int orientation = ScreenUtil.orientation(activity);
        initial(activity, orientation);
    }

    public void initial(Activity activity, int layoutType) {
        QualelioSDKLogin.gameActivity = activity;
        QualelioSDKLogin.layoutType = layoutType;
    }


    public void initPhoneNumberInstance(Activity activity) {
        PhoneNumberLoginMgr pnLogin = new PhoneNumberLoginMgr();
        pnLogin.initPnInstance(activity);
    }

    public static QualelioSDKLogin getInstance() {
        return instance;
    }

    /**
     * 单例模式
     * */
    private static final QualelioSDKLogin instance = new QualelioSDKLogin();
    private QualelioSDKLogin() {

    }

    /**
     * 设置登录回调函数
     *
     * @param result
     * */
    public void setLoginCallback(LoginResult result) {
        loginResult = result;
    }
    /**
     * tmLogin方法是触发登录的方法
     *
     * @param activity
     */
    public void tmLogin(Activity activity) {
        initial(activity);
        // Logs in with an empty scope and the layout that initial just derived from the screen.
        tmLogin(activity, "", layoutType);
    }

    /**
     * tmLogin方法是触发登录的方法
     *
     * @param activity
     */
    public void tmLogin(final Activity activity, String scope, final int orientation) {
        // Kept also when a cached token logs in without the dialog: pushed messages and the
        // personal center run on it.
        QualelioSDKLogin.gameActivity = activity;
        //检查token
        final Token token = QualelioSDK.getInstance().getUserToken();
        // With no cached token there is nothing to check, so the login dialog opens straight away.
        if (token == null) {
            LogUtil.d("QUALELIO-LOGIN", "no token in cache, open the login dialog");
            openLoginDialogHandler(activity, scope, orientation);
            return;
        }

        final TokenManager tm = new TokenManager();
        // A valid, unexpired token reports success at once, an expired one is refreshed, and a
        // failed check clears the cached token before the dialog opens.
        tm.checkToken(token, new TokenHandler.AfterHandler(){
            @Override
            public void success() {
                if (!token.isExpired()) {
                    LogUtil.d("QUALELIO-LOGIN", "token not expired, return to game");
                    //token有效，回传登录成功消息
                    loginSuccessHandler(token);
                    return;
                }

                LogUtil.d("QUALELIO-LOGIN", "Qualelio Login call refreshToken");

                //token过期，刷新之
                tm.refreshToken(token, new TokenHandler.AfterTokenRefreshed(){
                    @Override
                    public void success(Token newToken) {
                        // The refreshed token keeps the login type of the cached one and is saved
                        // before the socket opens and the callback runs.
                        newToken.setType(token.type);
                        tm.saveToken(newToken);
                        loginSuccessHandler(newToken); //刷新token处理
                    }
                    @Override
                    public void fail() {
                        LogUtil.d("QUALELIO-LOGIN", "when login, token refresh error. open the login dialog");
                        //token刷新失败，打开登录弹窗
                        openLoginDialogHandler(activity, scope, orientation);
                    }
                });
            }

            @Override
            public void fail(String msg) {
                LogUtil.d("QUALELIO-LOGIN", "check token error..." + msg);
                QualelioSDK.getInstance().clearUserToken();
                openLoginDialogHandler(activity, scope, orientation);
            }
        });
    }

    /**
     * Opens the notification socket before the callback runs; loginResult must already be set
     * through setLoginCallback, since both this method and initLogin call it.
     */
    private void loginSuccessHandler(Token token) {
        openLoginWs();
        loginResult.onSuccess(token.token, token.userId, token.type);
    }

    private void openLoginDialogHandler(Activity activity, String scope, int orientation) {
        //设置登录参数，
        if (!initLogin(activity, scope, orientation)) {
            return;
        }

        //授权处理函数
        gotoAuthorizationHandler();
    }

    public void showMainLoginPage(final Activity activity, String scope, int orientation) {

        if (!initLogin(activity, scope, orientation)) {
            return;
        }
        // Builds the main authorization page; gotoAuthorizationHandler then appends duid and
        // state. Scope is appended as given, without encoding.
        String url = loginHost + "?r=Authorization/main&appid=" + this.appId + "&scope=" + userScope;
        try {
            url = url + "&tad=" + URLEncoder.encode(tad, "utf-8");
        } catch (Exception e) {
            url = url + "&tad=" + "android_sdk";

        }
        gotoAuthorizationHandler(url);
    }


    /**
     * When the app id is empty, this reports a failure and returns false without setting scope or
     * activity, and callers then open no dialog.
     */
    private boolean initLogin(Activity activity, String scope, int orientation) {
        //校验appid
        if (TextUtils.isEmpty(this.appId)) {
            loginResult.onFail(new com.qualelio.taomeesdk.Error(com.qualelio.taomeesdk.Error.Code.APPID_REQUIRED));
            return false;
        }
        // Stores activity and layout in the shared static fields before the scope, so the dialog
        // opened next uses them.
        initial(activity, orientation);
        userScope = scope;
        return true;
    }

    public void tmAuthorization(String url){

        gotoAuthorizationHandler(url);
    }

    protected void gotoAuthorizationHandler() {
        gotoAuthorizationHandler("");
    }

    protected void gotoAuthorizationHandler(String url) {
        //设置手机横竖屏类型
        if (layoutType <= 0 ||layoutType > 5) {
            layoutType = LAYOUT_DIALOG_LANDSCAPE;
        }

        //设备唯一标示符
        String duid = UuidUtil.getRandomUuid();
        // An empty url selects the account history page with source=1. A caller's url is kept and
        // must already hold a query, because duid and state are added with &: e.g.
        // tmAuthorization(host + "?r=X") opens host?r=X&duid=<random>&state=<uuid>, with fresh
        // values on each call.
        if (url.equals("")) {
            url = loginHost + "?r=AccountManager/history&appid=" + this.appId;
            url = url + "&scope=" + userScope + "&source=1";
            try {
                url = url + "&tad=" + URLEncoder.encode(tad, "utf-8");
            } catch (Exception e) {
                url = url + "&tad=android_sdk";

            }
        }
        url = url + "&duid=" + duid;

        url = url + "&state=" + UuidUtil.uuid();

        // Each call replaces loginDialog with a new dialog. The earlier dialog is not dismissed
        // here.
        loginDialog = new LoginDialog(gameActivity, url, layoutType);
        loginDialog.show();
    }

    /**
     * 登录对话框的横竖屏切换，传入的layoutType与当前值相同时不做处理。
     *
     * @param newLayout：对应屏幕方向，1=横屏，2=竖屏，3=全屏
     */
    public void resizeLoginDialog(int newLayout) {
        // Without a login dialog the call does nothing, and newLayout is not recorded either; with
        // one, only a changed layout is stored and applied to its window.
        if (loginDialog != null) {
            if (newLayout == layoutType) {
                return;
            }
            layoutType = newLayout;
            loginDialog.resizeWindow(newLayout);
        }
    }
    /**
     * 打开反沉迷弹窗口
     */
    public void antiAddiction() {
        // Needs an activity stored by initial, initLogin or tmLogin; otherwise nothing opens and
        // no callback runs.
        if (gameActivity != null) {
            new AntiAddictionDialog(gameActivity).show();
        }
    }



    /**
     * 设置个人中心回调
     * */
    public void setPersonalCallback(PersonalResult result) {
        personalResult = result;
    }


    public void personal() {
        String url;
        String duid;

        // This failure goes to personalResult, so setPersonalCallback must have been called.
        if (gameActivity == null) {
            personalResult.onError(new com.qualelio.taomeesdk.Error(com.qualelio.taomeesdk.Error.Code.INIT_FAILED, null, "初始化失败: 缺少gameActivity"));
            return;
        }

        Token token = QualelioSDK.getInstance().getUserToken();
        // Without a token the user is sent through tmLogin with the last scope and layout instead,
        // and this call does not open the personal page.
        if (token == null) {
            LogUtil.d("打开个人中心时发现token为空，弹出登录框");
            tmLogin(gameActivity, userScope, layoutType);
            return;
        }

        //设备唯一标示符
        duid = UuidUtil.getRandomUuid();
        url = loginHost + "?r=Me/index" + "&duid=" + duid;
        url += "&appid=" + QualelioSDK.getInstance().getAppId();
        // The token goes into the query string unencoded; this URL carries duid and appid but no
        // state or scope.
        url += "&token=" + QualelioSDK.getInstance().getUserToken().token;

        PersonalDialog dialog = new PersonalDialog(gameActivity, WebviewDialog.DIALOG_SIZE_LARGE);
        dialog.loadPage(url);
        dialog.show();
    }

    /**
     * 打开CustomerService弹窗口
     */
    public void customer() {
        String url;

        if (gameActivity == null) {
            // Unlike personal(), a missing activity is reported through loginResult.
            loginResult.onFail(new com.qualelio.taomeesdk.Error(com.qualelio.taomeesdk.Error.Code.INIT_FAILED, null, "初始化失败: 缺少gameActivity"));
            return;
        }

        url = loginHost + "?r=CustomerService/index";
        url += "&appid=" + QualelioSDK.getInstance().getAppId();

        CustomerServiceDialog dialog = new CustomerServiceDialog(gameActivity, WebviewDialog.DIALOG_SIZE_LARGE);
        dialog.loadPage(url);
        dialog.show();
    }

    public void logout() {
        // Only the cached token is cleared; an open socket is closed on its next heartbeat or
        // pushed message, when hasUserToken finds no token.
        QualelioSDK.getInstance().clearUserToken();
    }

    public void switchAccount() {
        // Identical to logout: it only clears the cached token.
        logout();
    }

    protected void openDialog(String url) {
        // Unlike gotoAuthorizationHandler, this reuses the existing dialog by loading the new page
        // in it, and shows the dialog only if it is hidden.
        if (loginDialog == null) {
            loginDialog = new LoginDialog(gameActivity, url, layoutType);
        } else {
            loginDialog.loadWebPage(url);
        }
        if(!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    public void openLoginWs() {
        WebSocketUtil wsu = new WebSocketUtil();
        // Opening sends the authentication message, messages go to handleWsMsg, and close or
        // failure stop the heartbeat; a failure also reconnects through the singleton while fewer
        // than three reconnects have happened.
        wsu.setWebSocketCallback(new WebSocketUtil.WebSocketCallback() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                LogUtil.d("QUALELIO-LOGIN", "WSS OPEN!");
                authentication(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                LogUtil.d("QUALELIO-LOGIN", "WSS RECEIVE MESSAGE: " + text + ", NOW: " + DateUtil.dateFormatNow());
                handleWsMsg(webSocket, text);
            }

            @Override
            public void onClosed(int code, String reason) {
                LogUtil.d("QUALELIO-LOGIN", "WSS CLOSED: " + code + ", reason:" + reason);
                clearHeartBeatTimer();
            }

            @Override
            public void onFailure(Response response) {
                LogUtil.d("QUALELIO-LOGIN", "WSS FAILURE");
                if(response != null) {
                    LogUtil.d("QUALELIO-LOGIN", "WSS FAIL: " + response.message());
                }
                clearHeartBeatTimer();
                LogUtil.d("FAILURE? TRY TO RECONNECT WSS: " + wsReconnectTimes);
                if(wsReconnectTimes < 3){
                    wsReconnectTimes ++;
                    QualelioSDKLogin.getInstance().openLoginWs();
                }
            }
        });
        Request request = new Request.Builder().url(loginWsUrl).build();
        // One OkHttpClient is created lazily and shared by every reconnect, while each call makes
        // a new socket and overwrites loginWs.
        if(wsHttpClient == null) {
            wsHttpClient = new OkHttpClient();
        }
        loginWs = wsHttpClient.newWebSocket(request, wsu);
    }

    //处理WebSocket消息
    private void handleWsMsg(WebSocket webSocket, String msg) {
        JSONObject msgObj = JSONObject.parseObject(msg);
        String r = msgObj.getString("r");
        LogUtil.d("get router from server: " + r);
        // A result of 0 on the authentication reply starts the ping loop; any other result leaves
        // the socket without pings.
        if(r.equals("common/authentication")){
            int result = msgObj.getInteger("result");
            if(result == 0){
                // Starts the heartbeat on this socket, which stays open for pushed messages.
                loginHeartBeat(webSocket); //开始发心跳
            }
        }
        if(r.equals("common/message")){
            JSONObject json = JSONObject.parseObject(msg);
            String message = json.getString("message");
            // Pushed messages are shown on the UI thread, which needs gameActivity to be set, and
            // they are shown even when no token is cached.
            gameActivity.runOnUiThread(() -> {
                QualelioSDK.getInstance().showPushedMessage(message);
            });
            if(!hasUserToken()){
                return;
            }
            // The reply echoes the whole received message with duid set to the token string, and
            // it is sent only while a token is cached.
            json.put("duid", QualelioSDK.getInstance().getUserToken().token);
            webSocket.send(json.toJSONString());
        }
    }

    private void authentication(WebSocket webSocket) {
        // Without a token, hasUserToken closes the socket and no authentication is sent, so the
        // heartbeat never starts either.
        if(!hasUserToken()){
            return;
        }
        Token token = QualelioSDK.getInstance().getUserToken();
        JSONObject data = new JSONObject();
        data.put("r", "common/authentication");
        data.put("appid", QualelioSDK.getInstance().getAppId());
        // A fresh random duid is generated for each message; it is not reused from the login URL.
        data.put("duid", UuidUtil.getRandomUuid());
        data.put("uid", token.userId);
        data.put("token", token.token);
        data.put("tad", QualelioSDKLogin.getInstance().tad);
        String restMsg = data.toJSONString();
        LogUtil.d("QUALELIO-LOGIN", "WS Authentication, NOW: " + DateUtil.dateFormatNow());
        webSocket.send(restMsg);
    }

    private void loginHeartBeat(WebSocket webSocket) {
        if(!hasUserToken()){
            return;
        }
        Token token = QualelioSDK.getInstance().getUserToken();
        JSONObject data = new JSONObject();
        data.put("r", "common/ping");
        data.put("appid", QualelioSDK.getInstance().getAppId());
        data.put("duid", UuidUtil.getRandomUuid());
        data.put("uid", token.userId);
        data.put("token", token.token);
        String heartBeatMsg = data.toJSONString();
        LogUtil.d("QUALELIO-LOGIN", "HEARTBEAT SEND, NOW: " + DateUtil.dateFormatNow());
        webSocket.send(heartBeatMsg);
        // Clearing first keeps at most one ping pending; each run reposts itself, so pings go
        // every 45000 ms on the same socket until a close, a failure or a missing token stops the
        // loop.
        clearHeartBeatTimer();
        heartBeatRunnable = () -> loginHeartBeat(webSocket);
        heartBeatHandler.postDelayed(heartBeatRunnable, 45 * 1000);
    }

    private void clearHeartBeatTimer() {
        heartBeatHandler.removeCallbacks(heartBeatRunnable);
    }

    private boolean hasUserToken(){
        if(QualelioSDK.getInstance().getUserToken() == null){
            if(loginWs != null) {
                LogUtil.d("QUALELIO-LOGIN", "login ws will close because of no token");
                loginWs.close(3000, "no token");
            }
            return false;
        }
        return true;
    }
}
