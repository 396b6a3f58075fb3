package com.qualelio.monster.seer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.pay.QualelioSDKPay;
import com.qualelio.taomeesdk.QualelioSDK;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AccountServer;
import standin.PayServer;

/**
 * What the tests share: the stand-in servers, which the SDK's host settings point at before its
 * classes first copy them, the app started past its privacy consent, and the plugins' callbacks.
 */
public final class TestApp {
    /** QUALELIO_APPID of config.xml less its first 6 characters. */
    public static final String APP_ID = "1034";
    public static AccountServer account;
    public static PayServer pay;
    /** The last MainActivity that startApp started, to move it to the background and back. */
    public static ActivityController<MainActivity> controller;

    private TestApp() {
    }

    /**
     * The servers start and the host fields are set once per test JVM, guarded by account. The
     * token is cleared on every call, so each test starts logged out.
     */
    public static synchronized void init() throws Exception {
        if (account == null) {
            QualelioSDK.getInstance().setAppId(APP_ID);
            account = new AccountServer(APP_ID);
            account.start();
            pay = new PayServer(APP_ID);
            pay.start();
            QualelioSDK.loginHost = account.url("/v3/");
            QualelioSDKLogin.loginHost = QualelioSDK.loginHost;
            // Same path, with the scheme changed from http: to ws: for the WebSocket.
            QualelioSDKLogin.loginWsUrl = account.url("/v3/ws/").replace("http:", "ws:");
            QualelioSDKPay.payServerHost = pay.url("/v3/");
        }
        QualelioSDK.getInstance().clearUserToken();
    }

    /** MainActivity after the privacy consent was given on an earlier start. */
    public static MainActivity startApp() throws Exception {
        init();
        // commit() writes at once, before the activity reads these settings, so the start skips
        // the privacy dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("NEED_SHOW_PRIVACY", 0).edit()
                .putBoolean("SHOW_PRIVACY", false)
                .putString("GAME_VERSION", "version_id_10.34.06_cytj1_1793612824644").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return pageLoaded(controller.get());
    }

    /**
     * The game page finishes loading, as Android's WebView reports it: started, then finished.
     * Cordova then clears its load timeout, which would otherwise show an error dialog later.
     */
    public static MainActivity pageLoaded(MainActivity activity) throws Exception {
        WebView webView = (WebView) appView(activity).getView();
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        // Runs whatever the two callbacks posted before the activity is handed back.
        idle();
        return activity;
    }

    public static CordovaWebView appView(MainActivity activity) throws Exception {
        // appView is declared on CordovaActivity. getDeclaredField sees only a class's own fields,
        // so it is looked up there and not on MainActivity.
        Field field = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    public static CordovaPlugin plugin(MainActivity activity, String name) throws Exception {
        return appView(activity).getPluginManager().getPlugin(name);
    }

    /** Calls a plugin action as the page would, and keeps what comes back. */
    public static Callback execute(MainActivity activity, String plugin, String action, Object... args) throws Exception {
        Callback callback = new Callback(appView(activity));
        // The arguments go as one JSON array string, as the page sends them. A JSON text passed as
        // a String stays a string element: "{...}" becomes ["{...}"].
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        plugin(activity, plugin).execute(action, array.toString(), callback);
        // Results the plugin posts to the main thread arrive before this returns. Answers from
        // other threads need Callback.next.
        idle();
        return callback;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers that come from other threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. The sleep lets other threads progress, and idle runs what
        // they posted to the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    public static WebView webView(Dialog dialog) {
        return findWebView(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first, in child order: the first WebView found wins. Null if there is none.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String loadedUrl(Dialog dialog) {
        return shadowOf(webView(dialog)).getLastLoadedUrl();
    }

    /** Stands for the user on a dialog's page: the page navigates to this URL. */
    public static boolean navigate(Dialog dialog, String url) {
        WebView webView = webView(dialog);
        // Calls the client directly, as the WebView would. True means the client took the URL and
        // the WebView does not load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    /** The Intent that WeChat sends back to one of the app's wxapi activities, built by WeChat's SDK. */
    public static Intent wechatResult(BaseResp resp, String activityClass) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        // The package name plus a relative class name, for example ".wxapi.WXPayEntryActivity"
        // gives "<package>.wxapi.WXPayEntryActivity".
        args.targetClassName = app.getPackageName() + activityClass;
        args.token = "com.tencent.mm.openapi.token";
        args.content = "weixin://sendresp?appid=" + QualelioSDK.getInstance().getWxAppId();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Robolectric records the activity that send() started instead of launching it. If send()
        // started nothing this is null, and putExtra throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return intent;
    }

    /**
     * For static fields only: the field is set with a null target.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A kept callback, as the page's: every result that a plugin sends to it. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Callback(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Keeps every result in arrival order and forwards none to the WebView.
            results.add(result);
        }

        public JSONObject json(int index) throws Exception {
            return new JSONObject(results.get(index).getMessage());
        }

        public JSONObject last() throws Exception {
            // Throws IndexOutOfBoundsException when no result has come yet.
            return json(results.size() - 1);
        }

        /** Waits for the next result and gives it as JSON. */
        public JSONObject next(int count) throws Exception {
            // count is the total number of results awaited, not an index: next(3) waits for three
            // results and gives the third.
            waitUntil(() -> results.size() >= count);
            return json(count - 1);
        }
    }
}
