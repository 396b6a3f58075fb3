/*
 * Shows a web page in a dialog sized for the game screen and bridges the page and the native side.
 * loadWebPage finds the WebView and configures it, then loads the URL. handleWebviewUrl then
 * installs the client that sees page navigations, resource requests, errors and the end of
 * loading. That client sends qualelio-scheme links to handleCommonFunc for closing and resizing.
 * Local image assets can replace matching network images, and a finished page gets theme colours
 * injected. wv is assigned only when a page loads, so loadWebPage has to run before
 * handleWebviewUrl, and callbackJsFunc returns early until it has.
 */
package com.qualelio.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.taomeesdk.R;
import com.qualelio.taomeesdk.QualelioSDK;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewDialog extends QualelioBaseDialog {

    /**
     * The loading view; shown in show(), hidden when a page finishes or the dialog is dismissed.
     */
    protected LinearLayout loadLayout;
    protected final Activity gameActivity;
    protected WebView wv;
    /**
     * One of the DIALOG_SIZE constants; resizeWindow reads it to choose the window size.
     */
    protected int dialogSize;
    /**
     * Last size in pixels given to the window; show() passes dialogHeight to KeyboardListenerUtil.
     */
    protected int dialogWidth, dialogHeight;
    /**
     * Runs after every finished page, including one that showed the error view, so the theme is
     * injected each time.
     */
    protected void afterPageLoaded() {
        LogUtil.d("page load finished");
        setWebTheme();
    }

    protected void setWebTheme() {
        Resources resources = gameActivity.getResources();
        // Builds a CSS rule that sets three custom properties on :root from string resources. The
        // page's own CSS decides whether it uses them.
        String themeStyle = ":root { --qualelio-sdk-primary-color: " + resources.getString(R.string.taomeesdkPrimaryColor) + ";";
        themeStyle += "--qualelio-sdk-secondary-color: " + resources.getString(R.string.taomeesdkSecondaryColor) + ";";
        themeStyle += "--qualelio-sdk-third-color: " + resources.getString(R.string.taomeesdkThirdColor) + "; }";
        // The rule is wrapped in single quotes inside the script, so a resource value containing a
        // single quote would end the string early.
        String jsFunc = "console.log('setWebTheme Start!');var style = document.createElement('style'); style.innerHTML = '" +
                themeStyle + "';";
        jsFunc += "document.head.appendChild(style);";
        jsFunc += "console.log('setWebTheme Over!');";
        wv.evaluateJavascript(jsFunc, s -> LogUtil.d("CALLBACK FROM WEB: " + s));
    }

    public static final int DIALOG_SIZE_NORMAL = 1;
    public static final int DIALOG_SIZE_FULLSIZE = 3;
    public static final int DIALOG_SIZE_MEDIUM = 4;
    public static final int DIALOG_SIZE_LARGE = 5;

    public WebviewDialog(Activity context, int dialogSize) {
        super(context);
        gameActivity = context;
        this.dialogSize = dialogSize;
        _initView();
    }

    @Override
    public void dismiss() {
        LogUtil.d("dialog would be dismissed");
        loadLayout.setVisibility(View.GONE);    //避免重新打开时还有"加载中"的动画
        super.dismiss();
    }

    @Override
    public void show() {
        // The window is marked non-focusable before it is added, and the flag is left set
        // afterwards.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        hideSystemUI();
        // Landscape dialogs other than full size get the keyboard helper with the current height,
        // matching what resizeWindow does for landscape.
        if (ScreenUtil.orientation(gameActivity) == QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE && dialogSize != DIALOG_SIZE_FULLSIZE) {
            //消除手机底部虚拟键盘对webview高度造成的影响
            KeyboardListenerUtil.assistWindow(gameActivity, this, this.dialogHeight);
        }
        loadLayout.setVisibility(View.VISIBLE);
    }

    private void _initView() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent, so the layout's root size attributes do not apply;
        // resizeWindow sets the window size instead.
        View dlgView = LayoutInflater.from(context).inflate(R.layout.webview_dialog, null);
        this.setContentView(dlgView);
        this.setCanceledOnTouchOutside(false);
        this.findViewById(R.id.back).setOnClickListener(view -> cancel());
        this.loadLayout = findViewById(R.id.loadingLayout);

        // Runs from the constructor, so the window has its size before the first show().
        resizeWindow(dialogSize);
    }

    /**
     * 根据设备不同刷新窗口大小，窗口全局居中
     * @param size dialog大小
     */
    public void resizeWindow(int size) {
        if (size == DIALOG_SIZE_FULLSIZE) {
            this.setFullScreenView();   //全屏
        } else {
            Window dialogWindow = this.getWindow();
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics dm = new DisplayMetrics();
            dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int displayHeight = dm.heightPixels;
            int displayWidth = dm.widthPixels;
            double dlgHeight, dlgWidth;
            // Landscape takes the branch that swaps the sides so height is always the shorter
            // one. Heights are a share of that side, and widths keep a fixed ratio: NORMAL on 1080
            // gives height 723.6, width 723.6 / 460 * 620 ≈ 975.3.
            if (ScreenUtil.orientation(gameActivity) == QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE) {
                // In landscape the shorter screen side is treated as the height, whatever the
                // display reports.
                if (displayHeight > displayWidth) {
                    int tmp = displayHeight;
                    displayHeight = displayWidth;
                    displayWidth = tmp;
                }
                switch (size) {
                    case DIALOG_SIZE_NORMAL:
                        dlgHeight = displayHeight * 0.67;
                        dlgWidth = dlgHeight / 460 * 620;
                        break;
                    case DIALOG_SIZE_MEDIUM:
                        dlgHeight = displayHeight * 0.75;
                        dlgWidth = dlgHeight / 590 * 780;
                        break;
                    case DIALOG_SIZE_LARGE:
                        dlgHeight = displayHeight * 0.8;
                        // Example: LARGE on a 1080 pixel short side gives height 864 and width 864
                        // / 730 * 1334, about 1578.9, which is cast to 1578.
                        dlgWidth = dlgHeight / 730 * 1334;
                        break;
                    // Any size not listed here, including one not among the constants, fills the
                    // whole screen.
                    default:
                        dlgHeight = displayHeight;
                        dlgWidth = displayWidth;
                        break;
                }
            } else {
                // Portrait ignores the size argument. On a width of 1080 this gives width 972 and
                // height 972 / 620 * 465 = 729.
                dlgWidth = 0.9 * displayWidth;
                dlgHeight = dlgWidth / 620 * 465;
            }
            WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
            // The int cast truncates, so fractional pixels are dropped.
            this.dialogWidth = layoutParams.width = (int) dlgWidth;
            this.dialogHeight = layoutParams.height = (int) dlgHeight;
            dialogWindow.setAttributes(layoutParams);
            dialogWindow.setGravity(Gravity.CENTER); //全局居中
            if (ScreenUtil.orientation(gameActivity) == QualelioSDKLogin.LAYOUT_DIALOG_LANDSCAPE) {
                //单独监听键盘弹出
                KeyboardListenerUtil.assistWindow(gameActivity, this, this.dialogHeight);
            }
        }
    }

    /**
     *
     * @param wPx 宽度
     * @param hPx 高度
     * @param keyboardAdapt 键盘适配
     */
    public void resizeWindow(int wPx, int hPx, boolean keyboardAdapt) {
        // The display metrics filled here are not used; the size comes only from the arguments.
        Window dialogWindow = this.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        this.dialogWidth = layoutParams.width = wPx;
        this.dialogHeight = layoutParams.height = hPx;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setGravity(Gravity.CENTER); //全局居中
        if (keyboardAdapt) {
            KeyboardListenerUtil.assistWindow(gameActivity, this, this.dialogHeight);
        }
    }

    public void setBackHidden() {
        this.findViewById(R.id.back).setVisibility(View.GONE);
    }

    public void setBackVisible() {
        this.findViewById(R.id.back).setVisibility(View.VISIBLE);
    }

    public void handleWebviewUrl(WebviewUrlLoadingInterface wvUrlLoading) {
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                LogUtil.d("CALL BY H5 URL: " + s);
                // A qualelio-scheme link is consumed before the caller's catchUri sees it.
                if (handleCommonFunc(s)) {
                    return true;
                }
                // Returning true stops the WebView from navigating; otherwise the default decides.
                return wvUrlLoading.catchUri(webView, s) || super.shouldOverrideUrlLoading(webView, s);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                LogUtil.d("WebResource Url: " + uri);
                // A null from handleRes lets the WebView fetch the resource from the network as
                // usual.
                WebResourceResponse res = handleRes(uri);
                if (res == null) {
                    return super.shouldInterceptRequest(webView, request);
                } else {
                    return res;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();  //证书有误时不加载
            }

            /**
             * 页面加载完成：1、结束加载动画2、显示界面3、设置页面主题
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.d("Webview page finished: " + url);
                loadLayout.setVisibility(View.GONE);    //结束加载动画
                // A page that failed keeps its error view; the WebView stays hidden behind it.
                if (findViewById(R.id.errorPage).getVisibility() != View.VISIBLE) {
                    wv.setVisibility(View.VISIBLE); //显示加载完成的界面
                }
                afterPageLoaded();
            }

            /**
             * 加载出错，显示错误界面
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                String url = request.getUrl().toString();
                LogUtil.d("页面加载出错：" + url);
                // Only the page itself failing shows the error view; a failed image or script
                // leaves the page as it is.
                if (request.isForMainFrame()) {
                    handleReceivedError(error, url);
                }
            }
        });
    }

    protected WebResourceResponse handleRes(Uri uri) {
        // Only requests whose URL contains one of two image paths are served locally, and only
        // while the SDK's useLocalRes flag is on.
        if (QualelioSDK.getInstance().useLocalRes && (uri.toString().contains("support-res.sdk-host.example/account.sdk-host.example/api/images") || uri.toString().contains(accountHost() + "/static/images"))) {
            String absPath = QualelioSDK.getInstance().getAssetsResRootPath();
            // The asset is looked up under the SDK's asset root by a name without its middle
            // parts.
            final String fileName = _getRealFileName(uri);
            try {
                InputStream inputStream = gameActivity.getResources().getAssets().open(absPath + fileName);
                // The type is guessed from the first bytes of the stream, and it may be null when
                // the bytes match no known type.
                String mimeType = URLConnection.guessContentTypeFromStream(inputStream);//根据输入流判断类型
                return new WebResourceResponse(mimeType,"UTF-8", inputStream);
            } catch (IOException e) {
                // A missing asset lands here, and the method returns null so the network copy is
                // used.
                e.printStackTrace();
            }
        }
        return null;
    }

    private String _getRealFileName(Uri uri) {
        String path = uri.getPath();
        // Example: path "/static/images/logo.abc123.png" gives "logo.abc123.png", split on dots
        // into three parts, and returns "logo.png".
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String[] splits = fileName.split("\\.");
        int len = splits.length;
        return splits[0] + "." + splits[len - 1];
    }

    protected void handleReceivedError(WebResourceError error, String url) {
        final int errorCode = error.getErrorCode();
        String errorMsg = error.getDescription() + "[" + errorCode + "]";
        // The WebView is hidden while the error view is shown; the reload listener reverses both.
        wv.setVisibility(View.GONE);
        findViewById(R.id.errorPage).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.errorDescription)).setText(errorMsg);
        findViewById(R.id.reload).setOnClickListener(view -> {
            findViewById(R.id.errorPage).setVisibility(View.GONE);
            // Reload runs loadWebPage again with the failed URL, which reapplies the settings and
            // sets a new chrome client before loading.
            loadWebPage(url);
            wv.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.closeWvDlg).setOnClickListener(view -> cancel());
    }

    public void loadWebPage(String wvUrl) {
        LogUtil.d("SDK webview load page url: " + wvUrl);
        // Settings must be applied before the URL loads; this call also finds wv, which
        // setWebviewUrl then uses.
        setWebviewConfig(wvUrl);
        setWebviewUrl(wvUrl);
        // 支持alert函数
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(message).setMessage("").setPositiveButton("确定", null);
                builder.setCancelable(false);
                builder.create().show();
                result.confirm();
                return true;
            }
        });
    }

    protected void setWebviewUrl(String wvUrl) {
        wv.loadUrl(wvUrl);
    }

    protected void setWebviewConfig(String wvUrl) {
        wv = this.findViewById(R.id.wvInDialog);
        WebSettings settings = wv.getSettings();
        //启用js
        settings.setJavaScriptEnabled(true);
        Uri uri = Uri.parse(wvUrl);
        String host = uri.getHost();
        // Only the account host and its test host get the SDK tags. Example: on an emulator the
        // agent becomes "TAOMEESDK_ANDROID;TAOMEESDK_EMULATOR;TAOMEESDK_VERSION_" plus the SDK
        // version, a semicolon, and the default agent.
        if (TextUtils.equals(host, accountHost()) || TextUtils.equals(host, "test.v3." + accountHost())) {
            //添加usrAgent标识
            String ua = settings.getUserAgentString();
            String emulatorTag = QualelioSDK.getInstance().isEmulator() ? "TAOMEESDK_EMULATOR;" : "";
            String versionTag = "TAOMEESDK_VERSION_" + QualelioSDK.getInstance().getSdkVersion() + ";";
            settings.setUserAgentString("TAOMEESDK_ANDROID;" + emulatorTag + versionTag + ua);
        }
        // On an emulator, pages on hosts ending in one fixed domain get a fixed desktop browser
        // agent in place of the whole string, including any tags set just above.
        if (QualelioSDK.getInstance().isEmulator() && host.endsWith("alipay.com")) {
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36");
        }
        LogUtil.d("SDK webview user agent: " + settings.getUserAgentString());
        //启用DOM存储，使localStorage生效
        settings.setDomStorageEnabled(true);
        //设置是否运行js代码打开窗口|默认为false
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        //测试环境不使用缓存
        if (wvUrl.contains("test.v3." + accountHost())) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * Returns false only for the account hosts, so the WebView keeps loading those itself. Hosts
     * listed in QualelioSDK.outlinks open through an ACTION_VIEW intent, and any other host goes
     * to the SDK's openUrl on the UI thread; both of those return true.
     */
    public boolean handleOutlinks(String wvUrl, Uri uri) {
        LogUtil.d("handle outlinks: " + wvUrl);
        String host = uri.getHost();
        if (TextUtils.equals(host, accountHost()) || TextUtils.equals(host, "test.v3." + accountHost())) {
            return false;
        } else if (QualelioSDK.outlinks.contains(host)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wvUrl));
            gameActivity.startActivity(intent);
            return true;
        } else {
            LogUtil.d("real outlinks: " + wvUrl);
            gameActivity.runOnUiThread(() -> QualelioSDK.getInstance().openUrl(wvUrl, gameActivity));
            return true;
        }
    }

    protected boolean handleCommonFunc(String wvUrl) {
        // 获取url参数
        Uri uri = Uri.parse(wvUrl);
        // Every qualelio-scheme URL is reported as handled, even with an authority this switch
        // does not know, so such links never navigate the WebView.
        if (TextUtils.equals("qualelio", uri.getScheme())) {
            switch (uri.getAuthority()) {
                case "resize":
                    LogUtil.d("JS WANNA RESIZE WIN: " + uri);
                    _handleJsResize(uri);
                    break;
                case "close":
                    this.dismiss();
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

    private void _handleJsResize(Uri uri) {
        String size = uri.getQueryParameter("size");
        // Page sizes map to the next constant up: "large" gives MEDIUM and "larger" gives LARGE.
        // An unknown size changes nothing.
        switch (size) {
            case "normal": // 默认尺寸
                this.resizeWindow(DIALOG_SIZE_NORMAL);
                break;
            case "large": // 大尺寸
                this.resizeWindow(DIALOG_SIZE_MEDIUM);
                break;
            case "larger": // 更大尺寸
                this.resizeWindow(DIALOG_SIZE_LARGE);
                break;
        }
    }

    /**
     * 调用H5页面中的qualelioCallback函数
     * @param jsFuncStr 传给qualelioCallback的参数
     */
    public void callbackJsFunc(String jsFuncStr) {
        if (wv == null) return;
        LogUtil.d("Android call js function: " + jsFuncStr);
        // jsFuncStr is pasted in as JavaScript source, so it has to be a valid expression.
        // Example: passing {"code":0} runs qualelioCallback({"code":0}).
        wv.evaluateJavascript("qualelioCallback(" + jsFuncStr + ")", s -> LogUtil.d("Callback from js: " + s));
    }

    /**
     * @param errUri 解析message和code
     * @return 错误描述
     */
    protected JSONObject getErrDescription(Uri errUri) {
        String msg = errUri.getQueryParameter("message");
        String code = errUri.getQueryParameter("code");
        JSONObject errDescription = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a missing query parameter
            // leaves that key out instead of storing null.
            errDescription.put("code", code);
            errDescription.put("message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errDescription;
    }

    /**
     * The account server's host, the one that QualelioSDK.loginHost names.
     */
    protected static String accountHost() {
        // Also the base for the test host, which is "test.v3." followed by this value.
        return Uri.parse(QualelioSDK.loginHost).getHost();
    }

    public interface WebviewUrlLoadingInterface {
        /**
         * Called only for URLs not already handled as qualelio-scheme links.
         */
        boolean catchUri(WebView view, String wvUrl);   //返回true表示拦截uri
    }
}
