/*
 * Checks the SDK's web dialogs, notices and text links under Robolectric in landscape.
 * QualelioSDK.openUrl and createWebviewDlg open a WebviewDialog or FullscreenWebviewDialog, and
 * the tests drive that dialog's WebViewClient by hand (navigation, request interception, errors
 * and page finish) before inspecting its window, its visible views and the last started Intent.
 * The request helpers build WebResourceRequest objects in which only the URL and the main-frame
 * flag vary, and that flag decides whether an error replaces the page. Toasts, the notice bar,
 * PageLoadingUtil, Messager, MessageDialog and ClickableStrUtil are checked through the views they
 * put on screen.
 */
package com.qualelio.util;

import static com.qualelio.monster.seer.TestApp.loadedUrl;
import static com.qualelio.monster.seer.TestApp.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.qualelio.login.MessageDialog;
import com.qualelio.login.Messager;
import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.taomeesdk.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SdkDialogsTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // +land switches the device to landscape before the activity starts.
        RuntimeEnvironment.setQualifiers("+land");
        activity = TestApp.startApp();
    }

    @After
    public void tearDown() {
        // useLocalRes lives on the SDK singleton; the asset test turns it on, so it is turned off
        // again for the next test.
        QualelioSDK.getInstance().useLocalRes = false;
    }

    private static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /**
     * Only the URL and the main-frame flag vary; the request always reports GET, no redirect, no
     * gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }

    @Test
    public void openUrlKeepsTheAccountPagesAndSendsOtherLinksOut() throws Exception {
        // A help page on loginHost opens inside a WebviewDialog.
        QualelioSDK.getInstance().openUrl(QualelioSDK.loginHost + "?r=Help/index", activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebviewDialog);
        // The WebView's user agent begins with the SDK tag and version.
        assertTrue(TestApp.webView(dialog).getSettings().getUserAgentString().startsWith("TAOMEESDK_ANDROID;TAOMEESDK_VERSION_1.3.9;"));
        // Its own page's links load inside it.
        assertFalse(navigate(dialog, "https://kf.company.example/chat"));

        // The SDK's dialogs keep the account pages, send outlinks out and other links to openUrl.
        WebviewDialog sdkDialog = (WebviewDialog) dialog;
        String account = QualelioSDK.loginHost + "?r=Help/next";
        // handleOutlinks returns false for loginHost pages so they load in the dialog; true means
        // it sent the link elsewhere.
        assertFalse(sdkDialog.handleOutlinks(account, Uri.parse(account)));
        // This link leaves the app as an ACTION_VIEW Intent carrying the same URL.
        assertTrue(sdkDialog.handleOutlinks("https://kf.company.example/chat", Uri.parse("https://kf.company.example/chat")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://kf.company.example/chat", outside.getDataString());
        // Any other link goes to openUrl, which shows a new dialog once the main looper has run.
        assertTrue(sdkDialog.handleOutlinks("https://news.example/a", Uri.parse("https://news.example/a")));
        TestApp.idle();
        assertNotEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("https://news.example/a", loadedUrl(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void pagesResizeAndCloseTheirDialog() throws Exception {
        QualelioSDK.getInstance().openUrl("https://game.example/help", activity, WebviewDialog.DIALOG_SIZE_NORMAL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int normal = dialog.getWindow().getAttributes().width;
        assertTrue(navigate(dialog, "qualelio://resize?size=larger"));
        int larger = dialog.getWindow().getAttributes().width;
        assertTrue(larger > normal);
        navigate(dialog, "qualelio://resize?size=large");
        assertTrue(dialog.getWindow().getAttributes().width < larger);
        assertTrue(navigate(dialog, "qualelio://close"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void localImagesComeFromTheAssetsWhenUseLocalResIsSet() throws Exception {
        QualelioSDK.getInstance().openUrl("https://game.example/help", activity);
        WebView view = TestApp.webView(ShadowDialog.getLatestDialog());
        String image = "https://support-res.sdk-host.example/account.sdk-host.example/api/images/index.5f3a.html";
        // Without useLocalRes the client returns null, and the WebView fetches the image itself.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(image)));
        QualelioSDK.getInstance().useLocalRes = true;
        QualelioSDK.getInstance().setAssetsResRootPath("www/");
        // With local resources on and the asset root set to www/, the same URL is answered from
        // the app's assets, here an HTML page.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(image));
        try (InputStream in = response.getData()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Seer</title>"));
        }
    }

    /**
     * Error -2 with a name-not-resolved description; the fullscreen dialog shows it as
     * description[code].
     */
    private static final WebResourceError NOT_RESOLVED = new WebResourceError() {
        public int getErrorCode() {
            return -2;
        }

        public CharSequence getDescription() {
            return "net::ERR_NAME_NOT_RESOLVED";
        }
    };

    /** A failed image keeps the page; the page failing shows the error view, which its finish keeps. */
    private static void pageFails(Dialog dialog, String url) {
        WebView view = TestApp.webView(dialog);
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onReceivedError(view, request(url + "/logo.png", false), NOT_RESOLVED);
        client.onPageFinished(view, url);
        assertEquals(View.GONE, dialog.findViewById(R.id.errorPage).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        client.onReceivedError(view, request(url), NOT_RESOLVED);
        client.onPageFinished(view, url);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorPage).getVisibility());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void theSdkDialogShowsItsErrorPageOnlyWhenThePageFails() throws Exception {
        QualelioSDK.getInstance().openUrl("https://game.example/help", activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        pageFails(dialog, "https://game.example/help");
        // Reload loads the dialog's own URL again.
        dialog.findViewById(R.id.reload).performClick();
        assertEquals("https://game.example/help", loadedUrl(dialog));
    }

    @Test
    public void theFullscreenDialogShowsItsErrorPageWithReloadAndClose() throws Exception {
        QualelioSDK.getInstance().createWebviewDlg("https://game.example/event", activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FullscreenWebviewDialog);
        WebView view = TestApp.webView(dialog);
        pageFails(dialog, "https://game.example/event");
        // A further main-frame error for another URL leaves the error view up and records that
        // URL, which reload then loads while hiding the error view.
        shadowOf(view).getWebViewClient().onReceivedError(view, request("https://game.example/event?part=2"), NOT_RESOLVED);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorPage).getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED[-2]", ((TextView) dialog.findViewById(R.id.errorDescription)).getText().toString());
        dialog.findViewById(R.id.reload).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.errorPage).getVisibility());
        assertEquals("https://game.example/event?part=2", shadowOf(view).getLastLoadedUrl());
        dialog.findViewById(R.id.closeWvDlg).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherAppsOpenByPackageOrSchemeOrAToastSaysNo() throws Exception {
        // checkActivities(true) makes startActivity fail for Intents that nothing resolves, so the
        // absent app and scheme reach the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        QualelioSDK.getInstance().openAppByPkgName(activity.getPackageName(), activity);
        // Opening this app by its package starts its launcher activity.
        assertEquals("com.qualelio.monster.seer.Launcher", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        QualelioSDK.getInstance().openAppByPkgName("com.absent.app", activity);
        assertEquals("未找到该应用", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        QualelioSDK.getInstance().openAppByScheme("absentscheme://open", activity);
        assertEquals("未找到该应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticesAndTheLoadingDialog() throws Exception {
        NoticeUtil.createToast("已保存", activity);
        // The toast uses a custom layout whose text sits in customToastText.
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText);
        assertEquals("已保存", toastText.getText().toString());

        View content = activity.findViewById(android.R.id.content);
        // The notice bar is attached to the content's window once the looper runs, and it reuses
        // the customToastText id.
        NoticeUtil.createNoticeBar("网络已恢复", content);
        TestApp.idle();
        TextView barText = content.getRootView().findViewById(R.id.customToastText);
        assertEquals("网络已恢复", barText.getText().toString());

        PageLoadingUtil loading = new PageLoadingUtil(activity, "载入中");
        loading.show();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("载入中", ((TextView) progress.findViewById(R.id.tv_load_dialog)).getText().toString());
        // hide only hides the dialog, so show can display it again.
        loading.hide();
        assertFalse(progress.isShowing());
        loading.show();
        loading.dismiss();
        assertFalse(progress.isShowing());
        // After dismiss, show no longer brings the dialog back.
        loading.show();
        assertFalse(progress.isShowing());
    }

    @Test
    public void messagesShowAndCopyTheirText() throws Exception {
        Messager.show("账号在别处登录", activity);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("账号在别处登录", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        // Messager.show gives no command, so the command button stays hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.cmdText).getVisibility());

        MessageDialog dialog = new MessageDialog(activity);
        dialog.show();
        // setContent is called after show; the "copy" command makes the button put the last
        // argument, ABC123, on the clipboard.
        dialog.setContent("兑换码：ABC123", "copy", "复制", "ABC123");
        dialog.findViewById(R.id.cmdText).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.findViewById(R.id.closeDlgBtn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linksInTextOpenInTheSdkOrOutside() throws Exception {
        SpannableStringBuilder text = new SpannableStringBuilder("见");
        ClickableStrUtil util = new ClickableStrUtil(activity);
        util.buildClickableString(text, "《政策》", "https://www.company.example/about/protect.html");
        util.buildClickableString(text, "《客服》", "https://kf.company.example/");
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Each call appends its label to the text with a clickable span, so the first span starts
        // at 1, right after "见".
        assertEquals(1, text.getSpanStart(spans[0]));
        // The policy link opens in an SDK dialog, while the support link is sent out of the app as
        // an Intent.
        spans[0].onClick(new View(activity));
        assertEquals("https://www.company.example/about/protect.html", loadedUrl(ShadowDialog.getLatestDialog()));
        spans[1].onClick(new View(activity));
        assertEquals("https://kf.company.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
