/*
 * Hosts the Cordova web app and restarts the app at its launch activity when a WebView renderer
 * process dies unhandled. onCreate applies a saved orientation, installs a process-wide uncaught
 * handler and starts a repeating view scan, then either shows the privacy dialog, whose
 * confirmation calls startSeer, or calls startSeer at once. The scan walks the window roots and
 * wraps the client of each WebView that is not Cordova's own in RenderProcessSafeWebViewClient.
 * That wrapper forwards its callbacks to the original client and restarts when the renderer is
 * gone and the original did not handle it. The wrapper and the uncaught handler both restart
 * through restartAppToLaunchPage, which an atomic flag limits to one run.
 */
package com.qualelio.monster.seer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualelio.taomeesdk.AppPrivacyHandler;
import com.qualelio.taomeesdk.IQualelioThirdListener;
import com.qualelio.util.PrivacyUtil;
import com.dravovik.crashsight.crashreport.CrashReport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    private static final String TAG = "MainActivity";
    /**
     * Matched as substrings of exception messages anywhere in a cause chain, so wording around
     * them may vary.
     */
    private static final String RENDER_CRASH_MARKER = "Render process's crash wasn't handled";
    private static final String RENDER_GONE_MARKER = "did not handle render process gone";
    private static final long WEBVIEW_SCAN_INTERVAL_MS = 300L;

    private final Handler webViewGuardHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak-keyed sets, so each WebView is logged once and a discarded WebView is not kept alive by
     * being remembered here.
     */
    private final Set<WebView> loggedCordovaWebViews = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
    private final Set<WebView> loggedGuardedWebViews = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
    /**
     * Set by the first restart. The uncaught handler and a renderer-gone callback can both ask for
     * a restart, and only the first proceeds.
     */
    private final AtomicBoolean restartInProgress = new AtomicBoolean(false);
    /** The process-wide handler that this activity installed, and the one it found before. */
    private Thread.UncaughtExceptionHandler renderCrashHandler;
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Reschedules itself every 300 ms, and the finally block keeps the loop going even after a
     * failed scan, until onDestroy removes it. WebViews added later, such as SDK or dialog views,
     * get wrapped within about one interval.
     */
    private final Runnable webViewGuardTask = new Runnable() {
        @Override
        public void run() {
            try {
                scanAndProtectWebViews();
            } catch (Throwable t) {
                Log.w(TAG, "scanAndProtectWebViews failed", t);
            } finally {
                webViewGuardHandler.postDelayed(this, WEBVIEW_SCAN_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the requested orientation is in place before the
        // superclass sets up the activity.
        applyGlobalOrientation();
        super.onCreate(savedInstanceState);

        // Installed before the privacy branch, so the crash guard and scan are active while the
        // dialog is showing, before any page loads.
        installRenderProcessCrashGuard();

        //隐私声明
        AppPrivacyHandler appPrivacyHandler = new AppPrivacyHandler(this, "version_id_10.34.06_cytj1_1793612824644");
        // Only the first-start path passes true to startSeer, and only after the user confirms.
        // Later starts go straight to startSeer(false).
        if(appPrivacyHandler.isFirstStart()){//首次启动显示隐私声明
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);

            //添加通过回调，同意之后才开始走游戏流程
            appPrivacyHandler.setConfirmResult(new AppPrivacyHandler.privacyResult() {
                @Override
                public void onSuccess() {
                    startSeer(true);
                }
            });
            PrivacyUtil privacyUtil=new PrivacyUtil();
            PrivacyUtil.StoragePrivacy storagePrivacy=privacyUtil.new StoragePrivacy();
            //设置关于获取用户数据的一些说明
            storagePrivacy.setDescription("用于缓存游戏资源和更新文件");
            PrivacyUtil.GalleryPrivacy galleryPrivacy = privacyUtil.new GalleryPrivacy();
            //设置关于获取用户数据的一些说明
            galleryPrivacy.setDescription("用于将游戏截图保存到系统相册");

            // The dialog receives the storage, device and gallery items in this order.
            PrivacyUtil.PrivacyItem [] authList=new PrivacyUtil.PrivacyItem[]{
                    storagePrivacy,privacyUtil.new DevicePrivacy(),galleryPrivacy
            };
            appPrivacyHandler.setAuthList(authList);
            appPrivacyHandler.showPrivacyDialog();
            //隐私声明结束
        }else{
            startSeer(false);
        }

    }

    public void startSeer(boolean initFocus){
        // Crash reporting starts only here, so on a first start it begins after the privacy dialog
        // is confirmed.
        CrashReport.setServerUrl("https://android.crashsight.qq.com/pb/async");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_CRASHSIGHT_APP_ID", false);
        Bundle extras = getIntent().getExtras();
        // The page is still loaded after the task moves to the back, so the app starts in the
        // background with content ready.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        loadUrl(launchUrl);
        //防止输入框出现焦点 start
        View parentView = appView.getView();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            parentView.setDefaultFocusHighlightEnabled(false);
        }

        try {
            // The cast fails if the engine's view is not a WebView. The catch then skips the focus
            // and background tweaks but lets the rest of startSeer run.
            WebView mWebView = (WebView) appView.getEngine().getView();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                mWebView.setDefaultFocusHighlightEnabled(false);
            }

            mWebView.setBackgroundColor(Color.TRANSPARENT);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // Focus is cleared now and again at 100 ms and 300 ms, to catch focus taken after the page
        // load begins. This runs only on the first-start path.
        if(initFocus){
            parentView.post(()->parentView.clearFocus());
            parentView.postDelayed(()->parentView.clearFocus(),100);
            parentView.postDelayed(()->parentView.clearFocus(),300);
        }
        //防止输入框出现焦点 end

        setBugFix();
    }

    @Override
    public void onDestroy(){
        // Ends the scan loop and hands the uncaught handler back, unless another was set on top
        // since, so neither keeps this activity alive.
        webViewGuardHandler.removeCallbacks(webViewGuardTask);
        if (Thread.getDefaultUncaughtExceptionHandler() == renderCrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("qualelio_sdk mainActivity","plugin receive msg onActivityResult");
        // The SDK listener sees the result before the superclass, so Cordova plugins still receive
        // it afterwards.
        IQualelioThirdListener.getInstance().onResultListener(requestCode,resultCode,intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     *  固定字体缩放比例，不受系统字体大小影响
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // A copy, so the base resources' own configuration stays as it is. Reset to defaults, it
        // overrides only the font scale, forced to 1 so that web content does not follow the
        // system font size.
        Configuration origin = new Configuration(newBase.getResources().getConfiguration());
        origin.fontScale = 1f;
        origin.setToDefaults();
        super.attachBaseContext(newBase.createConfigurationContext(origin));
    }

    /**
     * Removes three named JavaScript interfaces from the Cordova WebView. Any failure, such as the
     * engine view not being a WebView, is printed and the method returns normally.
     */
    private void setBugFix(){
        try {
            WebView mWebView = (WebView)appView.getEngine().getView();
            //noinspection all
            mWebView.removeJavascriptInterface("accessibility");
            //noinspection all
            mWebView.removeJavascriptInterface("accessibilityTraversal");
            //noinspection all
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 应用全局屏幕方向
     * 将偏好中保存的方向值映射为系统屏幕方向
     */
    private void applyGlobalOrientation() {
        SharedPreferences prefs = getSharedPreferences("CDVOrientationPrefs", MODE_PRIVATE);
        // An unset preference reads as 0 and gives UNSPECIFIED. A stored 8 requests LANDSCAPE. A
        // value with no case, such as 5, leaves the requested orientation untouched.
        int orientationValue = prefs.getInt("CDVScreenOrientation", 0);

        switch (orientationValue) {
            case 0:
            case 15:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case 4:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 8:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 12:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                break;
        }
    }

    private void installRenderProcessCrashGuard() {
        installRenderProcessUncaughtHandler();
        // Posted rather than run directly, so the first scan happens after onCreate returns and
        // its views are in place.
        webViewGuardHandler.post(webViewGuardTask);
    }

    private void installRenderProcessUncaughtHandler() {
        // Captured before replacement, so exceptions that are not render crashes keep reaching the
        // old handler through destHandler.
        final Thread.UncaughtExceptionHandler destHandler = Thread.getDefaultUncaughtExceptionHandler();
        previousHandler = destHandler;
        Thread.setDefaultUncaughtExceptionHandler(renderCrashHandler = (thread, throwable) -> {
            // The handler returns without passing the throwable on, because restartAppToLaunchPage
            // already ends the process.
            if (isUnHandledRenderCrash(throwable)) {
                Log.e(TAG, "Intercepted unhandled WebView render crash, restart app", throwable);
                restartAppToLaunchPage();
                return;
            }
            if (destHandler != null) {
                destHandler.uncaughtException(thread, throwable);
            }
        });
    }

    private boolean isUnHandledRenderCrash(Throwable throwable) {
        // Follows getCause links. For example, a RuntimeException without a marker whose cause's
        // message contains RENDER_GONE_MARKER returns true. Links with a null message are skipped
        // and checking goes on down the chain.
        for (Throwable cursor = throwable; cursor != null; cursor = cursor.getCause()) {
            final String message = cursor.getMessage();
            if (message == null) {
                continue;
            }
            if (message.contains(RENDER_CRASH_MARKER) || message.contains(RENDER_GONE_MARKER)) {
                return true;
            }
        }
        return false;
    }

    private void scanAndProtectWebViews() {
        List<View> roots = resolveAllWindowRoots();
        // Falls back to this activity's decor view when the reflective lookup yields null or an
        // empty list, so at least the main window is scanned.
        if (roots == null || roots.isEmpty()) {
            View rootView = null;
            if (getWindow() != null) {
                rootView = getWindow().getDecorView();
            }
            if (rootView != null) {
                traverseAndGuard(rootView);
            }
            return;
        }

        for (View root : roots) {
            if (root == null) {
                continue;
            }
            traverseAndGuard(root);
        }
    }

    private void traverseAndGuard(View view) {
        // Does not descend into a WebView's own children. Only the WebView itself is guarded.
        if (view instanceof WebView) {
            guardWebView((WebView) view);
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            traverseAndGuard(viewGroup.getChildAt(i));
        }
    }

    private void guardWebView(WebView webView) {
        // onRenderProcessGone and WebView.getWebViewClient exist only from API 26, so on older
        // devices no WebView is wrapped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Cordova's SystemWebView is left with its own client and is only logged, once per
        // instance.
        if (isCordovaSystemWebView(webView)) {
            if (loggedCordovaWebViews.add(webView)) {
                Log.d(TAG, "Skip Cordova SystemWebView guard: " + webView.getClass().getName());
            }
            return;
        }

        try {
            WebViewClient currentClient = resolveCurrentWebViewClient(webView);
            // A client that is already a wrapper is left alone, so repeated scans every 300 ms do
            // not stack wrappers.
            if (currentClient instanceof RenderProcessSafeWebViewClient) {
                return;
            }
            // currentClient may be null when neither lookup finds a client. The wrapper then uses
            // its own fallbacks for every callback.
            webView.setWebViewClient(new RenderProcessSafeWebViewClient(currentClient));
            if (loggedGuardedWebViews.add(webView)) {
                Log.i(TAG, "Guarded WebView client: " + webView.getClass().getName());
            }
        } catch (Throwable t) {
            Log.w(TAG, "guardWebView failed", t);
        }
    }

    private boolean isCordovaSystemWebView(WebView webView) {
        return webView != null
                && "org.apache.cordova.engine.SystemWebView".equals(webView.getClass().getName());
    }

    private WebViewClient resolveCurrentWebViewClient(WebView webView) {
        // Tries the public getter first and reads internal fields only if the getter yields
        // nothing or fails.
        WebViewClient fromWebView = extractWebViewClientByMethod(webView);
        if (fromWebView != null) {
            return fromWebView;
        }
        return extractWebViewClientByReflection(webView);
    }

    private WebViewClient extractWebViewClientByMethod(WebView webView) {
        try {
            Method method = WebView.class.getMethod("getWebViewClient");
            Object value = method.invoke(webView);
            if (value instanceof WebViewClient) {
                return (WebViewClient) value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private WebViewClient extractWebViewClientByReflection(WebView webView) {
        // Follows the chain WebView.mProvider, then mContentsClientAdapter, then mWebViewClient.
        // Any missing link or null value returns null.
        Object provider = readFieldValue(webView, "mProvider");
        if (provider == null) {
            return null;
        }
        Object contentsClientAdapter = readFieldValue(provider, "mContentsClientAdapter");
        if (contentsClientAdapter == null) {
            return null;
        }
        Object client = readFieldValue(contentsClientAdapter, "mWebViewClient");
        if (client instanceof WebViewClient) {
            return (WebViewClient) client;
        }
        return null;
    }

    private List<View> resolveAllWindowRoots() {
        try {
            // Reads the hidden window manager singleton's mViews field. That field may hold a List
            // or a View array, and both are handled; anything else returns null.
            Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = wmgClass.getMethod("getInstance").invoke(null);
            Object views = readFieldValue(wmg, "mViews");
            if (views instanceof List) {
                @SuppressWarnings("unchecked")
                List<View> roots = (List<View>) views;
                return roots;
            }
            if (views instanceof View[]) {
                View[] arrays = (View[]) views;
                List<View> roots = new ArrayList<>(arrays.length);
                Collections.addAll(roots, arrays);
                return roots;
            }
        } catch (Throwable throwable) {
            Log.d(TAG, "resolveAllWindowRoots failed", throwable);
        }
        return null;
    }

    private Object readFieldValue(Object target, String fieldName) {
        // Starts at the runtime class and climbs superclasses until a declared field matches.
        // target must be non-null. Access failures are logged and give null, the same as a field
        // that is never found.
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (Throwable throwable) {
                Log.d(TAG, "readFieldValue failed: " + fieldName, throwable);
                return null;
            }
        }
        return null;
    }

    private void restartAppToLaunchPage() {
        // Only the caller that flips the flag from false to true goes on; later calls return at
        // once.
        if (!restartInProgress.compareAndSet(false, true)) {
            return;
        }

        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launchIntent != null) {
                // NEW_TASK is needed because the call can come from a non-activity thread path,
                // and CLEAR_TASK removes the current task's activities so the app starts fresh at
                // its launch activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "restartAppToLaunchPage failed", t);
        } finally {
            // Runs even if building or starting the intent fails, so the process always ends.
            // System.exit follows in case killProcess returns.
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }

    /**
     * Wraps an existing client, possibly null. Each override forwards to the delegate when
     * present; otherwise boolean methods return false, intercept methods return null and void
     * methods do nothing.
     */
    private class RenderProcessSafeWebViewClient extends WebViewClient {
        private final WebViewClient delegate;

        RenderProcessSafeWebViewClient(WebViewClient delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no delegate this returns false, so the WebView loads the URL itself.
            return delegate != null && delegate.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return delegate != null && delegate.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (delegate != null) {
                delegate.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (delegate != null) {
                delegate.onPageFinished(view, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (delegate != null) {
                delegate.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (delegate != null) {
                delegate.onPageCommitVisible(view, url);
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A null response lets the WebView fetch the resource normally.
            return delegate != null ? delegate.shouldInterceptRequest(view, url) : null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return delegate != null ? delegate.shouldInterceptRequest(view, request) : null;
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (delegate != null) {
                delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (delegate != null) {
                delegate.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (delegate != null) {
                delegate.onReceivedError(view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (delegate != null) {
                delegate.onReceivedHttpError(view, request, errorResponse);
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (delegate != null) {
                delegate.onFormResubmission(view, dontResend, resend);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (delegate != null) {
                delegate.doUpdateVisitedHistory(view, url, isReload);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (delegate != null) {
                delegate.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (delegate != null) {
                delegate.onReceivedClientCertRequest(view, request);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(
                WebView view, HttpAuthHandler handler, String host, String realm) {
            if (delegate != null) {
                delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return delegate != null && delegate.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (delegate != null) {
                delegate.onUnhandledKeyEvent(view, event);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (delegate != null) {
                delegate.onScaleChanged(view, oldScale, newScale);
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (delegate != null) {
                delegate.onReceivedLoginRequest(view, realm, account, args);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A true result from the delegate ends handling there. A false result or an exception
            // from the delegate leads to a restart. The method returns true in every case, because
            // under the WebView API returning false lets the system terminate the app.
            boolean handledByDelegate = false;
            try {
                if (delegate != null && delegate.onRenderProcessGone(view, detail)) {
                    handledByDelegate = true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "delegate onRenderProcessGone crashed", t);
            }
            if (handledByDelegate) {
                return true;
            }
            Log.e(TAG, "WebView renderer gone, trigger app restart. didCrash=" +
                    (detail != null && detail.didCrash()));
            restartAppToLaunchPage();
            return true;
        }

        @Override
        public void onSafeBrowsingHit(
                WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse response) {
            if (delegate != null) {
                delegate.onSafeBrowsingHit(view, request, threatType, response);
                return;
            }
            // SafeBrowsingResponse.backToSafety needs API 27. Without a delegate on older devices
            // the hit is left with no response.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                response.backToSafety(true);
            }
        }
    }
}
