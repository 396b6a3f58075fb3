/*
 * Shows web pages in a dialog with a back button, a loading overlay and an error page. The
 * constructor inflates the layout and wires the back button; loadWebPage looks up and configures
 * the WebView, loads the URL and installs a chrome client that shows JS alerts as native dialogs.
 * handleWebviewUrl installs the client that hides the overlay when a page finishes and swaps in
 * the error page when the main frame fails. wv stays null until loadWebPage runs, so
 * handleWebviewUrl must be called after it. show sets the overlay visible and dismiss hides it
 * again.
 */
package com.qualelio.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.qualelio.taomeesdk.R;

public class FullscreenWebviewDialog extends QualelioBaseDialog {

    final protected Activity gameActivity;
    protected WebView wv;
    /**
     * Read when the constructor calls setFullScreenView, so changing it after construction does
     * not alter that call.
     */
    public boolean immersive = true;
    protected LinearLayout loadLayout;

    @Override
    public void dismiss() {
        LogUtil.d("dialog would be dismissed");
        loadLayout.setVisibility(View.GONE);
        super.dismiss();
    }

    @Override
    public void show() {
        // Set before super.show() so the window is created with the flag already in place.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        hideSystemUI();
        loadLayout.setVisibility(View.VISIBLE);
    }

    public FullscreenWebviewDialog(Activity activity) {
        super(activity);
        this.gameActivity = activity;
        this._initView();
    }

    private void _initView() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(LayoutInflater.from(context).inflate(R.layout.webview_dialog, null));
        this.setCanceledOnTouchOutside(false);
        // cancel runs any cancel listener and then dismisses, so the overridden dismiss also runs.
        this.findViewById(R.id.back).setOnClickListener(v -> cancel());

        loadLayout = findViewById(R.id.loadingLayout);
        setFullScreenView(immersive);
    }

    public void setBackHidden() {
        findViewById(R.id.back).setVisibility(View.GONE);
    }

    public void setBackVisible() {
        findViewById(R.id.back).setVisibility(View.VISIBLE);
    }

    public void handleWebviewUrl() {
        wv.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Any certificate error cancels the load.
                        handler.cancel();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        LogUtil.d("QUALELIO-SDK", "Webview page finished: " + url);
                        // Hides the loading overlay once the page finishes, even if an error page
                        // is also being shown; the WebView then stays hidden behind that page.
                        loadLayout.setVisibility(View.GONE);
                        if (findViewById(R.id.errorPage).getVisibility() != View.VISIBLE) {
                            wv.setVisibility(View.VISIBLE);
                        }
                    }

                    // The overload with WebResourceRequest exists only from API 23.
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        String url = request.getUrl().toString();
                        LogUtil.d("页面加载出错：" + url);
                        // The error handler runs only when the page itself fails, not for a
                        // subresource, and swaps the page for the error view.
                        if (request.isForMainFrame()) {
                            handleReceivedError(error, url);
                        }
                    }
                }
        );
    }

    protected void handleReceivedError(WebResourceError error, String url) {
        int errCode = error.getErrorCode();
        // A description "x" with code -2 gives "x[-2]".
        String desc = error.getDescription() + "[" + errCode + "]";
        wv.setVisibility(View.GONE);
        findViewById(R.id.errorPage).setVisibility(View.VISIBLE);
        TextView errorDescView = findViewById(R.id.errorDescription);
        errorDescView.setText(desc);
        // Listeners are set again on every error, so reload always uses the most recent failing
        // URL; it reruns loadWebPage, which reconfigures the WebView and installs a new chrome
        // client.
        findViewById(R.id.reload).setOnClickListener(v -> {
            findViewById(R.id.errorPage).setVisibility(View.GONE);
            loadWebPage(url);
            wv.setVisibility(View.VISIBLE);
        });
        findViewById(R.id.closeWvDlg).setOnClickListener(v -> {
            cancel();
        });
    }

    public void loadWebPage(String url) {
        LogUtil.d("QUALELIO-SDK", "webview load page url: " + url);
        this.setWebviewConfig();
        this.setWebviewUrl(url);
        // A new chrome client is installed on every load.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The alert message is shown as the dialog title, with an empty body.
                builder.setTitle(message)
                        .setMessage("")
                        .setPositiveButton("确定", null);
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Confirmed at once, so page script continues without waiting for the user to
                // press the button.
                result.confirm();
                return true;
            }
        });
    }

    protected void setWebviewUrl(String webviewUrl) {
        wv.loadUrl(webviewUrl);
    }

    @SuppressWarnings("SetJavaScriptEnabled")
    @SuppressLint("SetJavaScriptEnabled")
    protected void setWebviewConfig() {
        // The only place wv is assigned.
        wv = findViewById(R.id.wvInDialog);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
    }

}
