/*
 * Singleton that holds the SDK's process-wide settings (app ids, game id, callbacks, the logged-in
 * token) and helpers for opening web pages and other apps. Setting a token starts an
 * anti-addiction check: getRemainingTime posts the token to loginHost, and the reply either kicks
 * the user at once when zero seconds remain or schedules a kick on timerHandler after the
 * remaining seconds. A kick notifies the IKickOff listener, calls the login module's
 * antiAddiction, logs a logout record and clears the token, which also cancels the timer.
 * getGameApplication returns null until setUserApp has run.
 */
package com.qualelio.taomeesdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.Toast;

import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.util.FullscreenWebviewDialog;
import com.qualelio.util.LogUtil;
import com.qualelio.util.UrlRequestUtil;
import com.qualelio.util.WebviewDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QualelioSDK {

    private Application gameApplication;

    private static final QualelioSDK instance = new QualelioSDK();

    private Token userToken;

    private boolean emulator = false;

    private String assetsResRootPath = "";

    private String appId;

    private int gameId;

    private String qqAppId;
    private String wxAppId;

    private String wbAppId;

    private String dyAppId;

    private String xhsAppId;

    private String numberAppId;

    private static SdkResult sdkResult;
    private IMessageHandler iMessageHandler;
    private IKickOff iKickOff;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setSdkResultCallback(SdkResult sdkResult) {
        QualelioSDK.sdkResult = sdkResult;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getQQAppId() {
        return qqAppId;
    }

    public void setQQAppId(String qqAppId) {
        this.qqAppId = qqAppId;
    }

    public String getWbAppId() {
        return wbAppId;
    }

    public void setWbAppId(String wbAppId) {
        this.wbAppId = wbAppId;
    }

    public String getDyAppId() {
        return dyAppId;
    }

    public void setDyAppId(String dyAppId) {
        this.dyAppId = dyAppId;
    }

    public String getXhsAppId() {
        return xhsAppId;
    }

    public void setXhsAppId(String xhsAppId) {
        this.xhsAppId = xhsAppId;
    }

    public String getNumberAppId() {
        return numberAppId;
    }

    public void setNumberAppId(String numberAppId) {
        this.numberAppId = numberAppId;
    }

    /**
     * Maps a platform flag to its stored id; "qpay" and "qq" share the QQ id and unknown flags
     * return null, while a null flag throws NullPointerException because a String switch calls
     * hashCode.
     */
    public String getThirdAppId(String thirdFlag) {
        switch (thirdFlag) {
            case "wechat":
                return getWxAppId();
            case "weibo":
                return getWbAppId();
            case "qpay":
            case "qq":
                return getQQAppId();
            case "douyin":
                return getDyAppId();
            case "xhs":
                return getXhsAppId();
            case "number":
                return getNumberAppId();
        }
        return null;
    }

    private QualelioSDK() { }

    public boolean isEmulator() {
        return emulator;
    }

    public void setEmulator(boolean emulator) {
        this.emulator = emulator;
    }

    public boolean useLocalRes = false;

    public void setAssetsResRootPath(String path) {
        this.assetsResRootPath = path;
    }

    public String getAssetsResRootPath() {
        return this.assetsResRootPath;
    }

    public Application getGameApplication() {
        return this.gameApplication;
    }

    public Token getUserToken() {
        return this.userToken;
    }

    /**
     * Any pending timer is cancelled first; a null token only stops the timer and leaves the
     * current token and no remaining-time check is made.
     */
    public void setUserToken(Token token) {
        clearAntiAddictionTimer();
        if(token != null) {
            this.userToken = token;
            getRemainingTime(token);
        }
    }

    /**
     * The timer is cancelled before the token is dropped, so no queued kick stays posted for a
     * logged-out user.
     */
    public void clearUserToken() {
        this.clearAntiAddictionTimer();
        this.userToken = null;
    }

    public void setKickOff(IKickOff kickOff) {
        iKickOff = kickOff;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void kickOff(String eventType) {
        if(iKickOff != null) {
            iKickOff.kickOff(eventType);
        }
    }

    public void setMessageHandler(IMessageHandler iMessageHandler) {
        this.iMessageHandler = iMessageHandler;
    }

    /**
     * Does nothing when no handler has been set.
     */
    public void showPushedMessage(String msg) {
        if(iMessageHandler != null) {
            iMessageHandler.show(msg);
        }
    }

    public static QualelioSDK getInstance() {
        return instance;
    }

    /**
     * Registers the foreground listener through QualelioSDKApp, keeps the Application, then loads
     * the cached token once.
     */
    public void setUserApp(Application app) {
        QualelioSDKApp qualelioSDKApp = new QualelioSDKApp();
        qualelioSDKApp.setUserApp(app);
        gameApplication = app;
        // The app is already in front when this runs from sdkInit, so the saved token is read now.
        new TokenManager().initCachedToken();
    }

    public void setDebug(Boolean isDebug) {
        LogUtil.DEBUG_MODE = isDebug;
        LogUtil.d("SET DEBUG: "+isDebug);
    }

    public void openUrl(String url, Activity activity) {
        // openUrl shows a full-size dialog by default.
        this.openUrl(url, activity, WebviewDialog.DIALOG_SIZE_FULLSIZE);
    }

    public void openUrl(String url, Activity activity, int dialogSize) {
        WebviewDialog dialog = new WebviewDialog(activity, dialogSize);
        dialog.loadWebPage(url);
        dialog.show();
        dialog.handleWebviewUrl(new WebviewDialog.WebviewUrlLoadingInterface(){
            @Override
            public boolean catchUri(WebView webView, String webUrl) {
                return false;
            }
        });
    }
    public void createWebviewDlg(String url,Activity activity){
        FullscreenWebviewDialog dialog = new FullscreenWebviewDialog(activity);
        dialog.loadWebPage(url);
        dialog.handleWebviewUrl();
        dialog.show();
    }

    public static final String KICKOFF_TYPE_NEED_LOGIN = "kickoffInformed";
    public static final String KICKOFF_TYPE_KICK = "didKickoff";

    /**
     * Base URL for the remaining-time request; public and not final, so it can be reassigned at
     * run time.
     */
    public static String loginHost = "https://account-co.company.example/v3/";
    /**
     * The list is final but still mutable; the double-brace form makes an anonymous ArrayList
     * subclass.
     */
    public static final List<String> outlinks = new ArrayList<String>() {{
        add("kf.company.example");
    }};

    /**
     * 通过scheme调起App
     * */
    public void openAppByScheme(String scheme, Activity activity) {
        // If no installed app handles this scheme, startActivity throws and openApp shows the
        // toast.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
        openApp(intent, activity);
    }

    /**
     * 通过包名调起App
     * */
    public void openAppByPkgName(String pkgName, Activity activity) {
        if(activity == null) {
            return;
        }

        PackageManager packageManager = activity.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity; that value is still passed on to openApp.
        Intent intent = packageManager.getLaunchIntentForPackage(pkgName);

        openApp(intent, activity);
    }

    private void openApp(Intent intent, Activity activity) {
        if(activity == null) {
            return;
        }
        // Any exception from startActivity, such as ActivityNotFoundException, is logged and
        // turned into a long toast instead of propagating.
        try{
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtil.d("打开app失败: " + e.getMessage());
            Toast.makeText(activity.getApplicationContext(),"未找到该应用", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static; reset to false by clearAntiAddictionTimer, and when true delayedAntiAddictionHandler
     * skips the kick.
     */
    protected static boolean timerFlag = false;

    /**
     * new Handler() binds to the Looper of the thread that builds the singleton at class load, so
     * that thread must have a Looper and the kick runs on it.
     */
    protected Handler timerHandler = new Handler();
    /**
     * One shared Runnable, so removeCallbacks finds and cancels exactly what antiAddictionTimer
     * posted.
     */
    protected Runnable timerRunnable = this::delayedAntiAddictionHandler;

    /**
     * 获取用户剩余游戏时间，时间为0时踢下线，否则在剩余时间后踢下线
     *
     * @param token
     */
    protected void getRemainingTime(Token token) {
        LogUtil.d("get user remaining time is called");
        UrlRequestUtil remainRequest = new UrlRequestUtil() {
            @Override
            public void runOnUiThread(JSONObject jObj, Exception err) {
                // On a network error no timer is set and no kick happens.
                if(err != null) {
                    return;
                }
                try {
                    int result = jObj.getInt("result");
                    // A non-zero result is a server error; only err_desc is logged.
                    if(result != 0) {
                        LogUtil.d("获取剩余游戏时间错误:" + jObj.getString("err_desc"));
                        return;
                    }

                    String remaining = jObj.getString("data");
                    int time = Integer.parseInt(remaining);
                    LogUtil.d("剩余游戏时间: " + remaining + ", " + time);
                    // Example: data "0" kicks now, "300" restarts the timer to fire in 300000 ms,
                    // a negative value does nothing, and non-numeric text throws
                    // NumberFormatException into the catch below.
                    if(time == 0) {
                        LogUtil.d("执行踢下线");
                        _kickUserHandler();
                    } else if(time > 0) {
                        // Clearing before scheduling keeps at most one kick pending when replies
                        // overlap.
                        clearAntiAddictionTimer();
                        antiAddictionTimer(time);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.d("获取剩余游戏时间解析错误:" + e.getMessage());
                }
            }
        };
        // The route name goes in the "r" field, beside the token, app id and user id sent to
        // loginHost.
        HashMap<String,String> params = new HashMap<>();
        params.put("r","Token/getRemainingTime");
        params.put("token",token.token);
        params.put("appid", QualelioSDK.getInstance().getAppId());
        params.put("uid", token.userId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Accept","application/json");

        remainRequest.postAsyncRequest(loginHost, params, header);
    }


    protected void antiAddictionTimer(int remainTime) {
        // Seconds become milliseconds; 1000L makes the product long, so 3000000 seconds gives
        // 3000000000 ms instead of overflowing int.
        timerHandler.postDelayed(timerRunnable, remainTime*1000L);
    }

    protected void clearAntiAddictionTimer() {
        timerFlag = false;
        timerHandler.removeCallbacks(timerRunnable);
    }

    protected void delayedAntiAddictionHandler() {
        if (timerFlag) return;
        _kickUserHandler();
    }

    /**
     * Listener and login module are told first, then the logout record is written, and clearing
     * the token last also cancels the timer.
     */
    private void _kickUserHandler() {
        kickOff(KICKOFF_TYPE_KICK);
        QualelioSDKLogin.getInstance().antiAddiction();
        addUserLogoutRecord();
        getInstance().clearUserToken();
    }

    public void addUserLogoutRecord() {
        LogUtil.addUserLogoutRecord();
    }

    public void addUserLoginRecord() {
        LogUtil.addUserLoginRecord();
    }

    public String getSdkVersion () {
        // Returns the version name from the generated build config.
        return BuildConfig.VERSION_NAME;
    }

    public interface IMessageHandler {
        void show(String message);
    }
}
