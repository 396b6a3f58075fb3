/*
 * Drives the share flows of the plugin under Robolectric: each test starts the app, calls the
 * plugin's shareHandler action with a JSON body through TestApp.execute, then checks the Intent
 * handed to the target app, the result recorded in the Callback, or the popup's views. QQ and
 * Weibo outcomes are fed back through MainActivity.onActivityResult, and WeChat outcomes through a
 * newly created WXEntryActivity, after which the Callback of the latest share call holds them.
 * setUp clears FileProvider's path cache and the static shareTypes before starting the app.
 * tearDown resets the Weibo, Xiaohongshu and Douyin app ids and shareTypes, since all of them are
 * static and would carry into the next test. The mini program launch is checked through a shadow
 * of WXAPIFactory that records what the plugin creates and sends.
 */
package com.qualelio.share;

import static com.qualelio.monster.seer.TestApp.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.monster.seer.TestApp.Callback;
import com.qualelio.monster.seer.wxapi.WXEntryActivity;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.taomeesdk.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Set by TestApp.startApp in setUp, and set again in the Weibo test once the Weibo app id is
     * in place.
     */
    private MainActivity activity;
    /**
     * Callback of the most recent shareHandler call; managers used directly and later activity
     * results report into it, so assertions read callback.last().
     */
    private Callback callback;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots of the first test's data folder; a process keeps one folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is reached by reflection and get(null) reads it
        // without an instance.
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // shareTypes is static on QualelioSDKShare; a list set by one test, as in the popup test,
        // would otherwise limit the channels shown in the next.
        QualelioSDKShare.shareTypes = null;
        activity = TestApp.startApp();
    }

    @After
    public void tearDown() {
        // The ids live on the QualelioSDK singleton, which outlives each test's activity; nulling
        // them restores the unset state that the APPID_REQUIRED checks depend on.
        QualelioSDK.getInstance().setWbAppId(null);
        QualelioSDK.getInstance().setXhsAppId(null);
        QualelioSDK.getInstance().setDyAppId(null);
        QualelioSDKShare.shareTypes = null;
    }

    /**
     * Runs shareHandler with the JSON text and keeps the returned Callback in the field, so
     * results that arrive later through activities can be checked against it.
     */
    private Callback share(String json) throws Exception {
        callback = execute(activity, "QualelioSDKCordovaPlugin", "shareHandler", json);
        return callback;
    }

    /**
     * Registers a bare PackageInfo with Robolectric's package manager, which is all the
     * installed-package checks in these tests look at.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Writes a real 8x8 PNG into the cache folder so image and video paths point to a decodable
     * file; File's toString gives the full path used inside the JSON.
     */
    private File image(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void qqSharesALinkAndItsResultsComeThroughTheActivityResult() throws Exception {
        install(Tencent.QQ_PACKAGE);
        share("{\"type\":\"qq\",\"url\":\"https://game.example/e\",\"title\":\"Event\",\"imageUrl\":\"https://game.example/i.png\"}");
        // The QQ share is started for result, so its outcome returns through onActivityResult
        // under REQUEST_QQ_SHARE.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://game.example/e", sent.getStringExtra("targetUrl"));
        assertEquals("Event", sent.getStringExtra("title"));
        assertEquals("https://game.example/i.png", sent.getStringExtra("imageUrl"));

        // A response of ret 0 is reported to the game as type success.
        activity.onActivityResult(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_OK, new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"ret\":0}"));
        assertEquals("success", callback.last().getString("type"));
        // QQ reports a cancelled share as complete.
        activity.onActivityResult(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_CANCELED, null);
        // The cancel adds a second result rather than replacing the first, and that result is also
        // success.
        assertEquals(2, callback.results.size());
        assertEquals("success", callback.last().getString("type"));
        // An error code and message in the returned Intent become errorCode THIRDAPP_ERROR.
        activity.onActivityResult(Tencent.REQUEST_QQ_SHARE, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -2).putExtra(Tencent.KEY_ERROR_MSG, "busy"));
        assertEquals("THIRDAPP_ERROR", callback.last().getString("errorCode"));

        share("{\"type\":\"qzone\",\"url\":\"https://game.example/e\",\"title\":\"Event\",\"imageUrl\":\"https://game.example/i.png\"}");
        Intent qzone = shadowOf(activity).getNextStartedActivityForResult().intent;
        // QZone takes its image as a string list extra, so the single imageUrl arrives as a
        // one-element list.
        assertEquals(Arrays.asList("https://game.example/i.png"), qzone.getStringArrayListExtra("imageUrl"));
    }

    @Test
    public void qqRefusesLargeImagesAndVideos() throws Exception {
        File large = new File(activity.getCacheDir(), "large.png");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 5 * 1024 * 1024 gives 5,242,880 bytes without writing any pixels; only the file's
            // size matters for the refusal.
            file.setLength(5 * 1024 * 1024);
        }
        share("{\"type\":\"qq\",\"imageUrl\":\"file://" + large.getAbsolutePath() + "\"}");
        assertEquals("INVALID_PARAMS_ERROR", callback.last().getString("errorCode"));
        // A video is refused for QQ with the same error code as the oversized image.
        share("{\"type\":\"qq\",\"videoUrl\":\"/sdcard/v.mp4\"}");
        assertEquals("INVALID_PARAMS_ERROR", callback.last().getString("errorCode"));
        // An empty QQ app id counts as missing; the finally puts the id back so later tests in the
        // same process still have it.
        QualelioSDK.getInstance().setQQAppId("");
        try {
            share("{\"type\":\"qzone\",\"imageUrl\":\"/a.png\"}");
        } finally {
            QualelioSDK.getInstance().setQQAppId("1105000002");
        }
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));
    }

    @Test
    public void wechatSharesAndItsResultsComeToTheEntryActivity() throws Exception {
        share("{\"type\":\"weixin\",\"url\":\"https://game.example/e\",\"title\":\"Event\",\"imageUrl\":\"" + image("t.png") + "\"}");
        // No WeChat here: the SDK's not-installed notice is shown.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing is reported while only the notice is shown.
        assertTrue(callback.results.isEmpty());

        SendMessageToWX.Resp ok = new SendMessageToWX.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        // TestApp.wechatResult builds the Intent that reaches the entry activity; creating it
        // passes the response to the callback of the pending share.
        Robolectric.buildActivity(WXEntryActivity.class, TestApp.wechatResult(ok, ".wxapi.WXEntryActivity")).create();
        assertEquals("success", callback.last().getString("type"));
        SendMessageToWX.Resp cancel = new SendMessageToWX.Resp();
        // ERR_USER_CANCEL is reported as type cancel, and ERR_OK above as success.
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Robolectric.buildActivity(WXEntryActivity.class, TestApp.wechatResult(cancel, ".wxapi.WXEntryActivity")).create();
        assertEquals("cancel", callback.last().getString("type"));
    }

    @Test
    public void wechatChecksLinksAndImages() throws Exception {
        StringBuilder longTitle = new StringBuilder();
        // Builds a 65-character title, one over the 64 the error message names.
        for (int i = 0; i < 65; i++) {
            longTitle.append('t');
        }
        share("{\"type\":\"wmoment\",\"url\":\"https://game.example/e\",\"title\":\"" + longTitle + "\",\"imageUrl\":\"/i.png\"}");
        assertEquals("标题长度不能超过64个字符", callback.last().getString("errorDescription"));
        SharePack link = new SharePack(SharePack.SHARE_TYPE_URL);
        link.setPrimaryUrl("https://game.example/e");
        // new char[1001] holds 1001 NUL characters, which replace turns into 1001 'd's, one past
        // the 1000-character limit.
        link.setDescription(new String(new char[1001]).replace('\0', 'd'));
        // WechatShareMgr is used directly here, and its errors still land in the Callback of the
        // last shareHandler call.
        new WechatShareMgr(activity, link, WechatShareMgr.SHARE_TARGET_CONVERSATION).share();
        assertEquals("描述长度不能超过1000个字符", callback.last().getString("errorDescription"));
        link.setPrimaryUrl("");
        new WechatShareMgr(activity, link, WechatShareMgr.SHARE_TARGET_CONVERSATION).share();
        assertEquals("链接不能为空!", callback.last().getString("errorDescription"));
        // An image pack with no image source of any kind is refused before sharing.
        SharePack image = new SharePack(SharePack.SHARE_TYPE_IMG);
        new WechatShareMgr(activity, image, WechatShareMgr.SHARE_TARGET_CONVERSATION).share();
        assertEquals("请选择需要分享的图片", callback.last().getString("errorDescription"));

        // A Bitmap comes before the bytes, the base64 text and the file path.
        image.setThumbUrl(image("p.png").getAbsolutePath());
        image.setThumbB64data("bm90IGFuIGltYWdl");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.setThumbImg(bitmap);
        // Although the path points to a readable PNG and the base64 text is set, getShareImg hands
        // back the Bitmap that was set.
        assertEquals(bitmap, new WechatShareMgr(activity, image, WechatShareMgr.SHARE_TARGET_CONVERSATION).getShareImg());
    }

    @Test
    public void weiboSharesThroughTheServedSdk() throws Exception {
        share("{\"type\":\"weibo\",\"url\":\"https://game.example/e\",\"title\":\"Event\",\"imageUrl\":\"/i.png\"}");
        // Without a Weibo app id the share stops at APPID_REQUIRED.
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));
        QualelioSDK.getInstance().setWbAppId("3456789012");
        // Restarts the app once the id is set; the next share then goes through to a result.
        activity = TestApp.startApp();
        share("{\"type\":\"weibo\",\"url\":\"https://game.example/e\",\"title\":\"Event\",\"imageUrl\":\"" + image("w.png") + "\"}");
        Intent data = new Intent().putExtra("_weibo_resp_errcode", 0);
        // Weibo outcomes come through onActivityResult with request code 1: _weibo_resp_errcode 0
        // gives success, 1 gives cancel, and 2 gives THIRDAPP_ERROR with _weibo_resp_errstr as the
        // description.
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        assertEquals("success", callback.last().getString("type"));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 1));
        assertEquals("cancel", callback.last().getString("type"));
        activity.onActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "rejected"));
        assertEquals("THIRDAPP_ERROR", callback.last().getString("errorCode"));
        assertEquals("rejected", callback.last().getString("errorDescription"));
    }

    @Test
    public void xiaohongshuSharesTheFileAsAContentUri() throws Exception {
        share("{\"type\":\"xiaohongshu\",\"imageUrl\":\"/a.png\"}");
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));
        QualelioSDK.getInstance().setXhsAppId("xhs01");
        File file = image("x.png");
        share("{\"type\":\"xiaohongshu\",\"imageUrl\":\"" + file + "\"}");
        // With an id set but the app not installed, the share fails as THIRD_SHARE_FAILED.
        assertEquals("THIRD_SHARE_FAILED", callback.last().getString("errorCode"));

        install("com.xingin.xhs");
        share("{\"type\":\"xiaohongshu\",\"videoUrl\":\"" + file + "\"}");
        assertEquals("success", callback.last().getString("type"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xingin.xhs", sent.getPackage());
        assertEquals("video/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file leaves as a content URI under the app's FileProvider authority, not as a plain
        // path.
        assertEquals("com.qualelio.monster.seer.fileprovider", uri.getAuthority());
    }

    @Test
    public void douyinSharesImagesAndVideosAsContentUris() throws Exception {
        TestApp.execute(activity, "QualelioSDKCordovaPlugin", "shareHandler", "{\"type\":\"none\",\"imageUrl\":\"/a.png\"}");
        // The qq video share fails, but its Callback is kept; DouYinShareMgr, used directly below,
        // reports into it.
        callback = TestApp.execute(activity, "QualelioSDKCordovaPlugin", "shareHandler", "{\"type\":\"qq\",\"videoUrl\":\"/a.mp4\"}");
        SharePack pack = new SharePack(SharePack.SHARE_TYPE_IMG);
        File file = image("d.png");
        pack.setThumbUrl(file.getAbsolutePath());
        new DouYinShareMgr(pack, activity).share();
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));

        QualelioSDK.getInstance().setDyAppId("dy01");
        new DouYinShareMgr(pack, activity).share();
        // With an id but no Douyin app installed, the error is THIRDAPP_ERROR.
        assertEquals("THIRDAPP_ERROR", callback.last().getString("errorCode"));
        // The lite package alone is enough for the share to go through.
        install("com.ss.android.ugc.aweme.lite");
        SharePack video = new SharePack(SharePack.SHARE_TYPE_VIDEO);
        video.setVideoUrl(file.getAbsolutePath());
        new DouYinShareMgr(video, activity).share();
        assertEquals("success", callback.last().getString("type"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ss.android.ugc.aweme.lite", sent.getPackage());
        assertEquals("video/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.qualelio.monster.seer.fileprovider", uri.getAuthority());
    }

    @Test
    public void thePopupShowsTheListedChannelsAndDimsTheGame() throws Exception {
        // A comma-separated type opens the popup with just the listed channels instead of sharing
        // at once.
        share("{\"type\":\"qq,weixin\",\"url\":\"https://game.example/e\",\"title\":\"Event\",\"imageUrl\":\"https://game.example/i.png\"}");
        PopupWindow popup = QualelioSDKShare.pw;
        assertTrue(popup.isShowing());
        // While the popup is open the activity window's alpha is 0.66; cancelling brings it back
        // to 1.0.
        assertEquals(0.66f, activity.getWindow().getAttributes().alpha, 0.001f);
        View view = popup.getContentView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.qqShareToFriends).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.wxShareToFriends).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.qqShareToQZone).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.wxShareToMoments).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.shareToWeibo).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.shareToXhs).getVisibility());

        install(Tencent.QQ_PACKAGE);
        // Clicking a channel shares the pack given to shareHandler, so the QQ Intent carries the
        // same URL.
        view.findViewById(R.id.qqShareToFriends).performClick();
        assertEquals("https://game.example/e", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("targetUrl"));

        view.findViewById(R.id.cancelShare).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1.0f, activity.getWindow().getAttributes().alpha, 0.001f);

        // A game that calls the SDK directly: every channel, then the window closed.
        QualelioSDKShare.getInstance().setShareTypes(new ArrayList<>(Arrays.asList("weixin", "wmoment", "qq", "qzone")));
        // Type all shows what shareTypes holds, so with the list set above both QZone and Moments
        // become visible.
        share("{\"type\":\"all\",\"imageUrl\":\"/a.png\"}");
        assertEquals(View.VISIBLE, QualelioSDKShare.pw.getContentView().findViewById(R.id.qqShareToQZone).getVisibility());
        assertEquals(View.VISIBLE, QualelioSDKShare.pw.getContentView().findViewById(R.id.wxShareToMoments).getVisibility());
        QualelioSDKShare.getInstance().closeShareWindow();
        assertFalse(QualelioSDKShare.pw.isShowing());
    }

    @Test
    @Config(shadows = RecordingWXAPIFactory.class)
    public void launchMiniProgramSendsTheRequestWithTheWechatAppId() throws Exception {
        // miniProgramType 2 is passed unchanged into the request's miniprogramType field.
        execute(activity, "QualelioSDKCordovaPlugin", "launchMiniProgram", new JSONObject("{\"userName\":\"gh_1\",\"path\":\"pages/a\",\"miniProgramType\":2}"));
        // The API must be created with the configured WeChat app id.
        assertEquals("wx5e1c0a7b3d9f2e46", RecordingWXAPIFactory.appId);
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) RecordingWXAPIFactory.sent;
        assertEquals("gh_1", req.userName);
        assertEquals("pages/a", req.path);
        assertEquals(2, req.miniprogramType);
    }

    /** Keeps the WeChat API that the plugin creates for a mini program, and the request it sends. */
    @Implements(WXAPIFactory.class)
    public static class RecordingWXAPIFactory {
        /**
         * Static because Robolectric calls the static createWXAPI shadow; neither field is reset
         * between tests.
         */
        static String appId;
        static BaseReq sent;

        @Implementation
        protected static IWXAPI createWXAPI(Context context, String id) {
            appId = id;
            // Returns a dynamic proxy over IWXAPI: sendReq stores its request, methods returning
            // boolean answer true so registering and sending appear to work, and all other methods
            // return null.
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendReq")) {
                    sent = (BaseReq) args[0];
                }
                return method.getReturnType() == boolean.class ? true : null;
            });
        }
    }
}
