package com.qualelio.pay;

import static com.qualelio.monster.seer.TestApp.execute;
import static com.qualelio.monster.seer.TestApp.loadedUrl;
import static com.qualelio.monster.seer.TestApp.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.monster.seer.TestApp.Callback;
import com.qualelio.monster.seer.qqapi.QQPayEntryActivity;
import com.qualelio.monster.seer.wxapi.WXPayEntryActivity;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.SignMakerUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * uid is a JSON string; setting it to "0" makes an order with no user, and sign is passed
     * through unchanged as sign=SIG.
     */
    private static final String ORDER = "{\"gameOrderId\":\"G1\",\"productId\":\"p1\",\"productName\":\"Gem\",\"price\":600,"
            + "\"uid\":\"42\",\"roleId\":\"r9\",\"serverId\":\"s3\",\"additionalDetail\":\"x\",\"sign\":\"SIG\"}";
    /**
     * A new activity is started for each test by setUp.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.startApp();
        execute(activity, "QualelioSDKCordovaPlugin", "sdkInit");
    }

    private Callback pay() throws Exception {
        return execute(activity, "QualelioSDKCordovaPlugin", "payHandler", ORDER);
    }

    /** A pay dialog whose page sends a channel order; gives the pay callback. */
    private Callback order(String type, String data, String thirdAppId) throws Exception {
        // Opens the pay dialog, then has its page send a channel order. data is URL-encoded as
        // UTF-8 so JSON quotes and braces survive the query, and third_appid is the id checked
        // against the channel's own id. For example, order("mbpay", "3", "") sends data=3 with an
        // empty third_appid.
        Callback callback = pay();
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://order?type=" + type + "&gameOrderId=G1&qualelioTransactionId=T1&uuid=U1"
                + "&third_appid=" + thirdAppId + "&data=" + URLEncoder.encode(data, "UTF-8"));
        return callback;
    }

    @Test
    public void payHandlerOpensThePayPageForTheOrder() throws Exception {
        pay();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PayDialog);
        String url = loadedUrl(dialog);
        // The URL is the pay server base plus the order fields in this fixed order, with appid
        // taken from the SDK. Only the prefix up to state= is checked, because the state value is
        // not fixed.
        assertTrue(url, url.startsWith(TestApp.pay.url("/v3/") + "?r=pay/index&gameOrderId=G1&productId=p1&productName=Gem&uid=42&price=600"
                + "&additionalDetail=x&roleId=r9&serverId=s3&appid=1034&sign=SIG&state="));

        // A PayOrder built directly with gameId 12 puts gameId between appid and the separately
        // passed sign S2.
        PayOrder withGame = PayOrder.builder().gameOrderId("G2").uid(7).price(1).gameId(12).build();
        QualelioSDKPay.getInstance().openPayOrder(activity, withGame, "S2");
        assertTrue(loadedUrl(ShadowDialog.getLatestDialog()).contains("&appid=1034&gameId=12&sign=S2&state="));
    }

    @Test
    public void ordersWithoutAUserOrAppIdAreRefused() throws Exception {
        // A uid of "0" counts as no user and is refused with INVALID_PARAMS_ERROR.
        Callback callback = execute(activity, "QualelioSDKCordovaPlugin", "payHandler", ORDER.replace("\"42\"", "\"0\""));
        assertEquals("INVALID_PARAMS_ERROR", callback.last().getString("errorCode"));
        QualelioSDKPay.getInstance().openPayOrder(activity, null, "");
        assertEquals("INVALID_PARAMS_ERROR", callback.last().getString("errorCode"));
        // An empty app id must give APPID_REQUIRED; finally restores the shared id so later tests
        // still see 1034.
        QualelioSDK.getInstance().setAppId("");
        try {
            callback = pay();
        } finally {
            QualelioSDK.getInstance().setAppId(TestApp.APP_ID);
        }
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));
    }

    @Test
    public void thePayPageResultsReachTheCurrentCallback() throws Exception {
        Callback first = pay();
        // A pay URL reports success and copies the gameOrderId and qualelioTransactionId from the
        // query into the result.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://pay?gameOrderId=G1&qualelioTransactionId=T1");
        JSONObject success = first.last();
        assertEquals("success", success.getString("type"));
        assertEquals("G1", success.getString("gameOrderId"));
        assertEquals("T1", success.getString("qualelioTransactionId"));

        // Each payment reports to the callback of its own payHandler call.
        Callback second = pay();
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://pay/error?message=declined&code=5");
        // The first callback still has just its one result, so the error went only to the newest
        // call.
        assertEquals(1, first.results.size());
        assertEquals("PAY_FAILED", second.last().getString("errorCode"));
        assertEquals("declined", second.last().getString("errorDescription"));

        Callback third = pay();
        // The order error's message is URL-decoded, and the result code is CREATE_ORDER_ERROR.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://order/error?message=no%20stock");
        assertEquals("CREATE_ORDER_ERROR", third.last().getString("errorCode"));
        Callback fourth = pay();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // close reports cancel to the callback and also dismisses the dialog.
        navigate(dialog, "qualelio1034://close");
        assertEquals("cancel", fourth.last().getString("type"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aChannelOrderForAnotherAppIdIsRefused() throws Exception {
        // A third_appid different from the SDK's WeChat app id is refused before any payment
        // starts.
        Callback callback = order("wechat", "{}", "wx-other");
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));
    }

    @Test
    public void wechatPayGoesThroughItsEntryActivity() throws Exception {
        String data = "{\"partnerid\":\"pa\",\"prepayid\":\"pp\",\"noncestr\":\"n\",\"timestamp\":\"1700000000\",\"sign\":\"sg\"}";
        Callback callback = order("wechat", data, QualelioSDK.getInstance().getWxAppId());
        // No result is sent yet: the outcome waits for WeChat's answer to reach
        // WXPayEntryActivity.
        assertTrue(callback.results.isEmpty());
        PayResp ok = new PayResp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        // create() runs the entry activity's onCreate on an Intent built as WeChat's SDK would
        // send it. ERR_OK gives success with the ids of the order sent above.
        Robolectric.buildActivity(WXPayEntryActivity.class, TestApp.wechatResult(ok, ".wxapi.WXPayEntryActivity")).create();
        JSONObject success = callback.last();
        assertEquals("success", success.getString("type"));
        assertEquals("T1", success.getString("qualelioTransactionId"));
        assertEquals("G1", success.getString("gameOrderId"));

        PayResp cancel = new PayResp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // Later answers for the same order reach the same callback: ERR_USER_CANCEL maps to cancel
        // and ERR_COMM to WECHAT_PAY_FAILED.
        Robolectric.buildActivity(WXPayEntryActivity.class, TestApp.wechatResult(cancel, ".wxapi.WXPayEntryActivity")).create();
        assertEquals("cancel", callback.last().getString("type"));
        PayResp failed = new PayResp();
        failed.errCode = BaseResp.ErrCode.ERR_COMM;
        Robolectric.buildActivity(WXPayEntryActivity.class, TestApp.wechatResult(failed, ".wxapi.WXPayEntryActivity")).create();
        assertEquals("WECHAT_PAY_FAILED", callback.last().getString("errorCode"));

        // Data holding only partnerid ends with JSON_PARSE_ERROR.
        callback = order("wechat", "{\"partnerid\":\"pa\"}", "");
        assertEquals("JSON_PARSE_ERROR", callback.last().getString("errorCode"));
    }

    @Test
    public void qqWalletResultsComeToItsEntryActivity() throws Exception {
        String data = "{\"appId\":\"1105000002\",\"tokenId\":\"tk\",\"pubAcc\":\"\",\"nonce\":\"nc\",\"bargainorId\":\"b1\",\"sign\":\"sg\"}";
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing this package makes the QQ app appear present to the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        // An order that lacks a field fails at once.
        Callback broken = order("qpay", data.replace("\"tokenId\":\"tk\",", ""), "1105000002");
        assertEquals("QQ_PAY_FAILED", broken.last().getString("errorCode"));

        // With every field present, nothing is reported until the wallet answers.
        Callback callback = order("qpay", data, "1105000002");
        assertTrue(callback.results.isEmpty());
        // retCode 0 maps to success, -1 to cancel, and -3 to QQ_PAY_FAILED with retMsg as the
        // description.
        walletAnswers("retCode=0&serialNumber=s1");
        assertEquals("success", callback.last().getString("type"));
        assertEquals("T1", callback.last().getString("qualelioTransactionId"));
        walletAnswers("retCode=-1");
        assertEquals("cancel", callback.last().getString("type"));
        walletAnswers("retCode=-3&retMsg=limit");
        assertEquals("QQ_PAY_FAILED", callback.last().getString("errorCode"));
        assertEquals("limit", callback.last().getString("errorDescription"));
    }

    private void walletAnswers(String query) {
        // The scheme is qwallet followed by the appId from the qpay data, so the entry activity is
        // opened for that order's app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qwallet1105000002://pay?" + query));
        Robolectric.buildActivity(QQPayEntryActivity.class, intent).create();
    }

    @Test
    public void coinPayAnswersByItsCode() throws Exception {
        // The data of an mbpay order is a code: 3 gives success, 1 MB_PAY_INSUFFICIENT and 2
        // MB_PAY_FAILED.
        assertEquals("success", order("mbpay", "3", "").last().getString("type"));
        assertEquals("MB_PAY_INSUFFICIENT", order("mbpay", "1", "").last().getString("errorCode"));
        assertEquals("MB_PAY_FAILED", order("mbpay", "2", "").last().getString("errorCode"));
    }

    @Test
    public void alipayRunsPayTaskAndMapsItsStatus() throws Exception {
        Callback callback = pay();
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://order?type=alipay&gameOrderId=G1&qualelioTransactionId=T1&uuid=U1"
                + "&app_id=2021000&biz_content=%7B%7D&sign=s");
        // The Alipay result comes from another thread, so next(1) waits for the first result.
        JSONObject result = callback.next(1);
        assertEquals("ALIPAY_FAILED", result.getString("errorCode"));

        AlipayMgr mgr = new AlipayMgr();
        Field field = AlipayMgr.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        // The private handler of a new AlipayMgr gets results directly, and they still reach the
        // callback of the payHandler call above.
        Handler handler = (Handler) field.get(mgr);
        // resultStatus 9000 maps to success and 6001 to cancel.
        handler.handleMessage(alipayResult("9000"));
        assertEquals("success", callback.last().getString("type"));
        handler.handleMessage(alipayResult("6001"));
        assertEquals("cancel", callback.last().getString("type"));
    }

    private static Message alipayResult(String status) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        // The handler reads the result map from message.obj under the key resultStatus.
        Message message = new Message();
        message.obj = result;
        return message;
    }

    @Test
    public void fetchTransactionAsksThePayServer() throws Exception {
        Callback callback = pay();
        // With no gameContext, fetchTransaction fails with INVALID_PARAMS_ERROR. Once the
        // application context is restored, a lookup before any channel order gives
        // ORDER_NOT_FOUND.
        TestApp.setStatic(ThirdPayMgr.class, "gameContext", null);
        ThirdPayMgr.fetchTransaction();
        assertEquals("INVALID_PARAMS_ERROR", callback.last().getString("errorCode"));
        TestApp.setStatic(ThirdPayMgr.class, "gameContext", RuntimeEnvironment.getApplication());
        ThirdPayMgr.fetchTransaction();
        assertEquals("ORDER_NOT_FOUND", callback.last().getString("errorCode"));

        // Code 9 is none of the mbpay codes above. count records the results so far, so each
        // next(count + n) waits for exactly one more.
        callback = order("mbpay", "9", "");
        int count = callback.results.size();
        ThirdPayMgr.fetchTransaction();
        JSONObject unpaid = callback.next(count + 1);
        assertEquals("CREATE_ORDER_ERROR", unpaid.getString("errorCode"));
        assertEquals("订单未支付", unpaid.getString("errorDescription"));

        // After the server marks T1 paid for uid 42 and order G1, the result carries that
        // transaction as a JSON string.
        TestApp.pay.markPaid("T1", "42", "G1");
        ThirdPayMgr.fetchTransaction();
        JSONObject last = callback.next(count + 2);
        assertEquals("lastTransaction", last.getString("type"));
        assertEquals("G1", new JSONObject(last.getString("lastTransaction")).getString("gameOrderId"));

        String host = ThirdPayMgr.payHost;
        // Pointing payHost at local port 9 makes the request fail with INTERFACE_ERROR; finally
        // restores the host for later tests.
        ThirdPayMgr.payHost = "http://127.0.0.1:9/";
        try {
            ThirdPayMgr.fetchTransaction();
            assertEquals("INTERFACE_ERROR", callback.next(count + 3).getString("errorCode"));
        } finally {
            ThirdPayMgr.payHost = host;
        }
    }

    @Test
    public void signingHelpers() {
        // md5 gives a lowercase hex digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignMakerUtil.md5("abc"));
        assertEquals("", SignMakerUtil.md5(""));
        // makeMd5Sign gives the parameters followed by &key= and the key, as the assertion shows.
        assertEquals("a=1&key=k", new SignMakerUtil().makeMd5Sign("a=1", "k"));
        PayOrder order = PayOrder.builder().gameOrderId("G 1").productName("宝石&").uid(5).price(6).gameId(3).paySign("no").build();
        // buildSignUri lists gameOrderId, productName, uid and price in that order, leaving out
        // gameId and paySign. The raw form keeps the space and &; the encoded form turns the space
        // into +, the UTF-8 bytes into percent escapes and & into %26.
        assertEquals("gameOrderId=G 1&productName=宝石&&uid=5&price=6", SignMakerUtil.buildSignUri(order));
        assertEquals("gameOrderId=G+1&productName=%E5%AE%9D%E7%9F%B3%26&uid=5&price=6", SignMakerUtil.buildSignUri(order, true));
    }
}
