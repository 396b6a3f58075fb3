/*
 * Drives the SDK's login flows through the Cordova plugin against a test account server reached
 * through TestApp.account. Each test starts MainActivity and runs sdkInit, then calls plugin
 * actions and reads their results from a Callback. Dialogs are found through ShadowDialog and
 * driven by navigating their WebViews to the SDK's qualelio1034 links. Timers posted from network
 * threads are awaited with waitUntil before the main looper clock is advanced. The server side
 * records requests and socket messages, which tests read back to check what the SDK sent.
 */
package com.qualelio.login;

import static com.qualelio.monster.seer.TestApp.account;
import static com.qualelio.monster.seer.TestApp.execute;
import static com.qualelio.monster.seer.TestApp.idle;
import static com.qualelio.monster.seer.TestApp.loadedUrl;
import static com.qualelio.monster.seer.TestApp.navigate;
import static com.qualelio.monster.seer.TestApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.monster.seer.TestApp.Callback;
import com.qualelio.monster.seer.wxapi.WXEntryActivity;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.taomeesdk.QualelioSDKCordovaPlugin;
import com.qualelio.taomeesdk.R;
import com.qualelio.taomeesdk.Token;
import com.qualelio.taomeesdk.TokenManager;
import com.qualelio.util.AESEncryptor;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private MainActivity activity;
    private Callback init;

    @Before
    public void setUp() throws Exception {
        activity = TestApp.startApp();
        // sdkInit's callback stays open; kickoff results arrive on it later, which is why it is
        // kept in init.
        init = execute(activity, "QualelioSDKCordovaPlugin", "sdkInit");
    }

    private Callback login() throws Exception {
        // Fixed state, and scope scope1, which shows up in the login page URL checked below.
        return execute(activity, "QualelioSDKCordovaPlugin", "loginHandler", "state", "scope1");
    }

    /** A new login through the login page; gives its callback, whose first result is the success. */
    private Callback loginAs(String uid) throws Exception {
        Callback callback = login();
        // The code is registered first so the server will exchange it for a token of this uid.
        account.registerCode("code-" + uid, uid);
        // Navigating the dialog's WebView to the SDK's login link stands for the page finishing a
        // login; login_type is qq here.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://login?code=code-" + uid + "&uid=" + uid + "&login_type=qq");
        JSONObject result = callback.next(1);
        assertEquals("success", result.getString("type"));
        return callback;
    }

    /** Waits until a timer that the SDK arms from a network thread is posted on the main looper. */
    private static void waitUntilArmed(Object sdk, String handler, String runnable) throws InterruptedException {
        // Passes once the field holds a runnable and that runnable is queued on the named handler,
        // so advancing the looper clock afterwards will run it.
        waitUntil(() -> {
            Runnable task = ReflectionHelpers.getField(sdk, runnable);
            return task != null && ReflectionHelpers.<Handler>getField(sdk, handler).hasCallbacks(task);
        });
    }

    private Token held(String uid, long expiresIn) {
        // Builds a token from a pair the server issued for uid, expiring expiresIn seconds from
        // now; for example, 7200 gives two hours.
        String[] issued = account.issue(uid);
        Token token = new Token();
        token.setToken(issued[0]);
        token.setRefreshToken(issued[1]);
        token.setUserId(uid);
        token.setExpire(System.currentTimeMillis() / 1000 + expiresIn);
        return token;
    }

    @Test
    public void sdkInitSetsTheAppIdAndKickOffsReachItsCallback() throws Exception {
        // sdkInit has copied the configured app id into the SDK.
        assertEquals(TestApp.APP_ID, QualelioSDK.getInstance().getAppId());
        QualelioSDK.getInstance().kickOff(QualelioSDK.KICKOFF_TYPE_NEED_LOGIN);
        // A kickoff is reported on the callback kept from sdkInit.
        assertEquals("kickoffInformed", init.last().getString("type"));
    }

    @Test
    public void newLoginExchangesTheCodeForATokenAndSavesItEncrypted() throws Exception {
        Callback callback = login();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        String url = loadedUrl(dialog);
        // The login page URL carries the app id, scope, source and tad, then a device id after
        // duid=, with a state parameter later on.
        assertTrue(url, url.startsWith(account.url("/v3/") + "?r=AccountManager/history&appid=1034&scope=scope1&source=1&tad=AndroidSdkLoginTest&duid="));
        assertTrue(url.contains("&state="));

        account.registerCode("c1", "501");
        // navigate gives true for this SDK link; for the account page further down it gives false.
        assertTrue(navigate(dialog, "qualelio1034://login?code=c1&uid=501&login_type=wechat"));
        JSONObject result = callback.next(1);
        assertEquals("success", result.getString("type"));
        assertEquals("501", result.getString("uid"));
        assertEquals("wechat", result.getString("loginType"));
        String token = result.getString("token");
        // The token given to the page is also the SDK's current token.
        assertEquals(token, QualelioSDK.getInstance().getUserToken().token);
        // A successful login closes the dialog.
        assertFalse(dialog.isShowing());

        SharedPreferences saved = activity.getSharedPreferences("TM_SDK_LOGIN", 0);
        String stored = saved.getString("USER_TOKEN", "");
        // The stored value is not the plain token but its AES encryption under the TOKEN_SID key.
        assertNotEquals(token, stored);
        assertEquals(token, AESEncryptor.decrypt(stored, "TOKEN_SID"));
        assertEquals("501", saved.getString("USER_ACCOUNT", ""));
    }

    @Test
    public void loginPageErrorsAndCloseReachTheCallback() throws Exception {
        Callback callback = login();
        // The message becomes errorDescription, and errorCode is LOGIN_ERROR, not the 7 in the
        // link.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://login/error?message=locked&code=7");
        JSONObject error = callback.last();
        assertEquals("error", error.getString("type"));
        assertEquals("LOGIN_ERROR", error.getString("errorCode"));
        assertEquals("locked", error.getString("errorDescription"));

        callback = login();
        // The close link cancels the login.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://close");
        assertEquals("cancel", callback.last().getString("type"));

        // A code that the server never issued fails the exchange.
        callback = login();
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://login?code=unknown&uid=1&login_type=qq");
        // The exchange fails on the server, so the error is TOKEN_ERROR rather than LOGIN_ERROR.
        assertEquals("TOKEN_ERROR", callback.next(1).getString("errorCode"));
    }

    @Test
    public void withoutAConfiguredAppIdTheLoginFailsAndOpensNoDialog() throws Exception {
        // Takes the plugin set up by startApp for its cordova and webView, and removes
        // qualelio_appid from the preferences so a fresh plugin sees no app id.
        CordovaPlugin given = TestApp.plugin(activity, "QualelioSDKCordovaPlugin");
        Map<String, String> preferences = given.webView.getPreferences().getAll();
        String configured = preferences.remove("qualelio_appid");
        // Saved so the finally block can restore the preference, the login's app id and the SDK's
        // app id for later tests.
        Object loginAppId = ReflectionHelpers.getField(QualelioSDKLogin.getInstance(), "appId");
        try {
            QualelioSDKCordovaPlugin plugin = new QualelioSDKCordovaPlugin();
            // A second plugin instance initialized by hand with the same cordova and webView, so
            // sdkInit runs against the altered preferences.
            plugin.privateInitialize("QualelioSDKCordovaPlugin", given.cordova, given.webView, given.webView.getPreferences());
            Callback callback = new Callback(given.webView);
            plugin.execute("sdkInit", new JSONArray(), callback);
            // With the preference gone the SDK's app id is the empty string.
            assertEquals("", QualelioSDK.getInstance().getAppId());
            // In a new process the login reads the app id when it is first used.
            ReflectionHelpers.setField(QualelioSDKLogin.getInstance(), "appId", "");
            ShadowDialog.reset();
            plugin.execute("loginHandler", new JSONArray("[\"state\",\"scope\"]"), callback);
            idle();
            assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            preferences.put("qualelio_appid", configured);
            ReflectionHelpers.setField(QualelioSDKLogin.getInstance(), "appId", loginAppId);
            QualelioSDK.getInstance().setAppId(TestApp.APP_ID);
        }
    }

    @Test
    public void aHeldTokenLogsInWithoutTheDialogOrIsRefreshedOrDropped() throws Exception {
        // Valid for two hours, so it is used as it stands.
        Token valid = held("601", 7200);
        new TokenManager().saveToken(valid);
        ShadowDialog.reset();
        Callback callback = login();
        assertEquals(valid.token, callback.next(1).getString("token"));
        // A held valid token answers the login with no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Expired here (within two minutes of its end), still valid on the server: refreshed and saved.
        Token expiring = held("602", 60);
        new TokenManager().saveToken(expiring);
        callback = login();
        String refreshed = callback.next(1).getString("token");
        assertNotEquals(expiring.token, refreshed);
        assertEquals(refreshed, QualelioSDK.getInstance().getUserToken().token);
        // A count of exactly one shows the login refreshed once for this user.
        assertEquals(1, account.requests("Token/refresh").stream().filter(p -> "602".equals(p.get("uid"))).count());

        // A token that the server does not know is cleared and the dialog opens.
        Token unknown = held("603", 7200);
        // Only the token is replaced; the refresh token stays one the server issued.
        unknown.setToken("forged");
        new TokenManager().saveToken(unknown);
        callback = login();
        // The dialog opens only after the server check, so it is awaited.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(QualelioSDK.getInstance().getUserToken());
        // No result at all is delivered; the login waits on the dialog.
        assertTrue(callback.results.isEmpty());
    }

    @Test
    public void comingBackToTheFrontRefreshesAKeptTokenThatRanOut() throws Exception {
        loginAs("1701");
        String kept = QualelioSDK.getInstance().getUserToken().token;
        SharedPreferences saved = activity.getSharedPreferences("TM_SDK_LOGIN", 0);
        // Only the saved expiry moves, to one minute ahead, inside the two-minute margin in which
        // a token counts as expired.
        saved.edit().putLong("USER_TOKEN_EXPIRE", System.currentTimeMillis() / 1000 + 60).commit();
        // Pause, stop, restart and resume stand for leaving the app and coming back to it.
        TestApp.controller.pause().stop();
        TestApp.controller.restart().resume();
        waitUntil(() -> account.requests("Token/refresh").stream().anyMatch(p -> "1701".equals(p.get("uid"))));
        waitUntil(() -> !kept.equals(QualelioSDK.getInstance().getUserToken().token));
        // The refreshed token is saved encrypted in place of the old one.
        assertEquals(QualelioSDK.getInstance().getUserToken().token, AESEncryptor.decrypt(saved.getString("USER_TOKEN", ""), "TOKEN_SID"));
    }

    @Test
    public void wechatLoginGoesThroughTheEntryActivity() throws Exception {
        Callback callback = login();
        // The third-party link for wechat hands the login to WeChat; its answer arrives below
        // through WXEntryActivity.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://login/third?type=wechat");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        // Creating WXEntryActivity with this response delivers the authorization code wx-code-1 to
        // the SDK.
        Robolectric.buildActivity(WXEntryActivity.class, TestApp.wechatResult(resp, ".wxapi.WXEntryActivity")).create();
        // Waits for a login dialog whose page is Authorization/third, which the SDK loads after
        // taking the code.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog && loadedUrl(ShadowDialog.getLatestDialog()).contains("Authorization/third"));
        String url = loadedUrl(ShadowDialog.getLatestDialog());
        assertTrue(url, url.contains("?r=Authorization/third&type=wechat_app&third_token=wx-code-1&appid=1034"));

        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        Robolectric.buildActivity(WXEntryActivity.class, TestApp.wechatResult(denied, ".wxapi.WXEntryActivity")).create();
        // A denied authorization is reported as a cancel, not an error.
        assertEquals("cancel", callback.last().getString("type"));
    }

    @Test
    public void qqLoginResultsComeThroughTheActivityResult() throws Exception {
        // Registers the QQ package with the shadow package manager so the SDK finds QQ installed
        // and starts it.
        PackageInfo qq = new PackageInfo();
        qq.packageName = Tencent.QQ_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        Callback callback = login();
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://login/third?type=qq");
        // The SDK starts QQ for a result; that start is only recorded, so the answer is fed back
        // by hand through onActivityResult.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Tencent.QQ_PACKAGE, started.getPackage());

        // A success response in the KEY_RESPONSE extra; its access_token becomes third_token of a
        // qq_app Authorization/third page.
        Intent data = new Intent().putExtra(Tencent.KEY_RESPONSE, "{\"access_token\":\"qq-at\",\"expires_in\":\"7776000\",\"openid\":\"OP1\"}");
        activity.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK, data);
        idle();
        assertTrue(loadedUrl(ShadowDialog.getLatestDialog()).contains("?r=Authorization/third&type=qq_app&third_token=qq-at&appid=1034"));

        // An error code and message in the extras give THIRDAPP_ERROR; RESULT_CANCELED with no
        // data gives a cancel.
        activity.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra(Tencent.KEY_ERROR_CODE, -6).putExtra(Tencent.KEY_ERROR_MSG, "denied"));
        assertEquals("THIRDAPP_ERROR", callback.last().getString("errorCode"));
        activity.onActivityResult(Tencent.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", callback.last().getString("type"));
    }

    @Test
    public void phoneNumberLoginFallsBackToTheMainLoginPage() throws Exception {
        login();
        // type=number starts no separate flow; the dialog loads the Authorization/main page with
        // the scope from the login.
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://login/third?type=number");
        String url = loadedUrl(ShadowDialog.getLatestDialog());
        assertTrue(url, url.startsWith(account.url("/v3/") + "?r=Authorization/main&appid=1034&scope=scope1&tad=AndroidSdkLoginTest"));
    }

    @Test
    public void logoutAndSwitchClearTheToken() throws Exception {
        loginAs("801");
        // logoutHandler clears the token; a second login then lets switchHandler be checked the
        // same way.
        execute(activity, "QualelioSDKCordovaPlugin", "logoutHandler");
        assertNull(QualelioSDK.getInstance().getUserToken());
        loginAs("802");
        execute(activity, "QualelioSDKCordovaPlugin", "switchHandler");
        assertNull(QualelioSDK.getInstance().getUserToken());
    }

    @Test
    public void personalCenterReportsLogoutAndErrorsAndNeedsALogin() throws Exception {
        Callback callback = loginAs("901");
        String token = QualelioSDK.getInstance().getUserToken().token;
        // With a token held, personalHandler opens the personal page on Me/index with the device
        // id, app id and token.
        execute(activity, "QualelioSDKCordovaPlugin", "personalHandler");
        Dialog personal = ShadowDialog.getLatestDialog();
        assertTrue(personal instanceof PersonalDialog);
        assertTrue(loadedUrl(personal).startsWith(account.url("/v3/") + "?r=Me/index&duid="));
        assertTrue(loadedUrl(personal).endsWith("&appid=1034&token=" + token));
        // The logout link is reported on the login's callback, the one loginAs returned.
        navigate(personal, "qualelio1034://me/logout");
        assertEquals("logout", callback.last().getString("type"));

        final String[] error = new String[1];
        // A personal callback set on the login object receives errors from the personal page; an
        // error link gives PERSONAL_ERROR with its message.
        QualelioSDKLogin.getInstance().setPersonalCallback(new PersonalResult() {
            @Override
            public void onError(com.qualelio.taomeesdk.Error e) {
                error[0] = e.errorCode + ":" + e.message;
            }
        });
        execute(activity, "QualelioSDKCordovaPlugin", "personalHandler");
        navigate(ShadowDialog.getLatestDialog(), "qualelio1034://me/error?message=busy");
        assertEquals("PERSONAL_ERROR:busy", error[0]);

        // The account's own pages load inside the dialog; its r=login clears the token.
        execute(activity, "QualelioSDKCordovaPlugin", "personalHandler");
        assertFalse(navigate(ShadowDialog.getLatestDialog(), account.url("/v3/") + "?r=login"));
        assertNull(QualelioSDK.getInstance().getUserToken());

        execute(activity, "QualelioSDKCordovaPlugin", "personalHandler");
        // With the token gone, personalHandler opens the login dialog instead.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }

    @Test
    public void customerServiceOpensAndCloses() throws Exception {
        login();
        execute(activity, "QualelioSDKCordovaPlugin", "customerHandler");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomerServiceDialog);
        // The customer service page URL carries only the app id.
        assertEquals(account.url("/v3/") + "?r=CustomerService/index&appid=1034", loadedUrl(dialog));
        // The close link is handled by the SDK and dismisses this dialog too.
        assertTrue(navigate(dialog, "qualelio1034://close"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLoginPageIsToldTheAvailableLoginTypes() throws Exception {
        // Resets the static type list so the first page is told none, which it receives as false.
        TestApp.setStatic(QualelioSDKLogin.class, "availableLoginType", null);
        login();
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.webkit.WebView webView = TestApp.webView(dialog);
        // onPageFinished is called by hand; it is what makes the SDK evaluate
        // window.QualelioSDKReady with the available channels.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl(dialog));
        assertEquals("window.QualelioSDKReady({\"availableLoginChannel\":false})", shadowOf(webView).getLastEvaluatedJavascript());

        // The type string reaches the page as given, qq,wechat.
        execute(activity, "QualelioSDKCordovaPlugin", "setAvailableLoginType", "{\"type\":\"qq,wechat\"}");
        login();
        dialog = ShadowDialog.getLatestDialog();
        webView = TestApp.webView(dialog);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loadedUrl(dialog));
        assertEquals("window.QualelioSDKReady({\"availableLoginChannel\":\"qq,wechat\"})", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void theRenewTimerRefreshesTheTokenAndRetriesThreeTimes() throws Exception {
        Token token = held("1001", 7200);
        // Saving a token through this TokenManager arms its renew timer, which the twenty-minute
        // looper advance below fires.
        TokenManager renewing = new TokenManager();
        renewing.saveToken(token);
        // Advancing the main looper clock twenty minutes runs the renew task; the refresh itself
        // finishes on another thread, so the new token is awaited.
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        waitUntil(() -> !token.token.equals(QualelioSDK.getInstance().getUserToken().token));
        String renewed = QualelioSDK.getInstance().getUserToken().token;
        assertEquals(renewed, AESEncryptor.decrypt(activity.getSharedPreferences("TM_SDK_LOGIN", 0).getString("USER_TOKEN", ""), "TOKEN_SID"));

        // A refresh the server refuses for another user is tried again, three times at most.
        Token wrongUser = held("1002", 7200);
        // Issued for 1002 but claimed for 1003, so the server refuses every refresh.
        wrongUser.setUserId("1003");
        int before = account.requests("Token/refresh").size();
        new TokenManager().refreshToken(wrongUser);
        // Four requests: the first try plus three retries.
        waitUntil(() -> account.requests("Token/refresh").size() == before + 4);
        // The sleep and idle give a fifth request time to appear; the count must still be four.
        Thread.sleep(200);
        idle();
        assertEquals(before + 4, account.requests("Token/refresh").size());

        // A scheduled refresh that fails all its tries is tried again at the next interval.
        Token current = QualelioSDK.getInstance().getUserToken();
        // Changing the uid on the SDK's current token object makes the scheduled refresh fail too.
        current.setUserId("1003");
        int refused = account.requests("Token/refresh").size();
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        waitUntil(() -> account.requests("Token/refresh").size() == refused + 4);
        // Restoring the uid lets the next scheduled try succeed once the timer is armed again.
        current.setUserId("1001");
        // The timer is armed again from the network thread after the failed tries, so this wait
        // comes before the clock advance.
        waitUntilArmed(renewing, "renewHandler", "renewRunnable");
        ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
        waitUntil(() -> !current.token.equals(QualelioSDK.getInstance().getUserToken().token));
    }

    @Test
    public void refreshResultCodes20010And20011GiveNoCallback() throws Exception {
        Token token = held("1101", 7200);
        final int[] calls = new int[1];
        // Adds 1 per fail and 100 per success, so one total tells both counts; for example, 100
        // means one success and no fail.
        com.qualelio.taomeesdk.TokenHandler.AfterTokenRefreshed counting = new com.qualelio.taomeesdk.TokenHandler.AfterTokenRefreshed() {
            @Override
            public void fail() {
                calls[0]++;
            }

            @Override
            public void success(Token newToken) {
                calls[0] += 100;
            }
        };
        com.qualelio.taomeesdk.TokenHandler.refreshToken(token, counting);
        // The first refresh succeeds and uses up the refresh token.
        waitUntil(() -> calls[0] == 100);
        int before = account.requests("Token/refresh").size();
        com.qualelio.taomeesdk.TokenHandler.refreshToken(token, counting);  // used: 20010
        token.setRefreshToken("never-issued");
        com.qualelio.taomeesdk.TokenHandler.refreshToken(token, counting);  // unknown: 20011
        // Both requests reached the server; the sleep and idle then give any late callback time to
        // run.
        waitUntil(() -> account.requests("Token/refresh").size() == before + 2);
        Thread.sleep(300);
        idle();
        // Still 100: neither result code called fail or success.
        assertEquals(100, calls[0]);
    }

    @Test
    public void noPlayTimeLeftKicksTheUserOff() throws Exception {
        // The server reports zero play time left for 1201.
        account.setRemainingTime("1201", 0);
        loginAs("1201");
        // The kickoff comes on sdkInit's callback, which had no result before it.
        waitUntil(() -> init.results.size() == 1);
        assertEquals("didKickoff", init.json(0).getString("type"));
        assertNull(QualelioSDK.getInstance().getUserToken());
        // A logout record with logout_time is sent for the kicked user.
        waitUntil(() -> account.requests("statistics/addLoginoutRecord").stream().anyMatch(p -> "1201".equals(p.get("uid")) && p.containsKey("logout_time")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AntiAddictionDialog);
        // The dialog's OK button closes it and reports kickoffInformed on sdkInit's callback.
        dialog.findViewById(R.id.aaBtnOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("kickoffInformed", init.last().getString("type"));
    }

    @Test
    public void playTimeRunningOutKicksTheUserOffLater() throws Exception {
        // With 90 seconds of play left, the SDK arms a timer for that span instead of kicking at
        // once.
        account.setRemainingTime("1301", 90);
        loginAs("1301");
        waitUntil(() -> account.requests("Token/getRemainingTime").stream().anyMatch(p -> "1301".equals(p.get("uid"))));
        waitUntilArmed(QualelioSDK.getInstance(), "timerHandler", "timerRunnable");
        // No kickoff before the timer runs.
        assertTrue(init.results.isEmpty());
        // Advancing 90 seconds fires the timer, which kicks the user off.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("didKickoff", init.last().getString("type"));
        assertNull(QualelioSDK.getInstance().getUserToken());
    }

    @Test
    public void theLoginSocketAuthenticatesPingsAndReceivesPushedMessages() throws Exception {
        final String[] shown = new String[1];
        QualelioSDK.getInstance().setMessageHandler(message -> shown[0] = message);
        loginAs("1401");
        String token = QualelioSDK.getInstance().getUserToken().token;
        // The socket authenticates with the uid and pings with the token.
        waitUntil(() -> account.socketMessages("common/ping").stream().anyMatch(m -> token.equals(m.getString("token"))));
        assertTrue(account.socketMessages("common/authentication").stream().anyMatch(m -> "1401".equals(m.getString("uid"))));
        long pings = account.socketMessages("common/ping").stream().filter(m -> token.equals(m.getString("token"))).count();
        // Advancing 45 seconds once the heartbeat is armed gives at least one more ping.
        waitUntilArmed(QualelioSDKLogin.getInstance(), "heartBeatHandler", "heartBeatRunnable");
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        waitUntil(() -> account.socketMessages("common/ping").stream().filter(m -> token.equals(m.getString("token"))).count() > pings);

        // push returns how many sockets took the message; more than zero means the socket is open.
        assertTrue(account.push("维护通知") > 0);
        waitUntil(() -> "维护通知".equals(shown[0]));
        // The SDK answers a pushed message on common/message, sending the token under duid.
        waitUntil(() -> account.socketMessages("common/message").stream().anyMatch(m -> token.equals(m.getString("duid"))));

        // The server closes the socket: the SDK answers, the socket closes and the pings stop.
        waitUntilArmed(QualelioSDKLogin.getInstance(), "heartBeatHandler", "heartBeatRunnable");
        account.closeSockets();
        // Once the server has closed its sockets a push reaches none, so the count falls to zero.
        waitUntil(() -> account.push("gone") == 0);
        Runnable ping = ReflectionHelpers.getField(QualelioSDKLogin.getInstance(), "heartBeatRunnable");
        waitUntil(() -> !ReflectionHelpers.<Handler>getField(QualelioSDKLogin.getInstance(), "heartBeatHandler").hasCallbacks(ping));
    }

    @Test
    public void statisticsReachTheAccountServer() throws Exception {
        loginAs("1501");
        String token = QualelioSDK.getInstance().getUserToken().token;
        // saveClientInfo is sent with the token after login, with no call from the test.
        waitUntil(() -> account.requests("statistics/saveClientInfo").stream().anyMatch(p -> token.equals(p.get("token"))));
        // addUserLoginRecord sends a record with login_time.
        QualelioSDK.getInstance().addUserLoginRecord();
        waitUntil(() -> account.requests("statistics/addLoginoutRecord").stream().anyMatch(p -> token.equals(p.get("token")) && p.containsKey("login_time")));
        // A custom log entry is sent to statistics/custom with stid and item taken from the
        // arguments.
        com.qualelio.util.LogUtil.addCustomLog("1501", "st1", "sst1", "open");
        waitUntil(() -> account.requests("statistics/custom").stream().anyMatch(p -> "st1".equals(p.get("stid")) && "open".equals(p.get("item"))));
    }

    @Test
    public void theLoginCallsOfferedToAGame() throws Exception {
        login();
        QualelioSDKLogin sdkLogin = QualelioSDKLogin.getInstance();
        // tmLogin opens the login dialog directly and sets layoutType from the screen orientation.
        sdkLogin.tmLogin(activity);
        assertEquals(com.qualelio.util.ScreenUtil.orientation(activity), QualelioSDKLogin.layoutType);
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        // other is whichever of 1 and 2 layoutType is not; for example, 1 gives 2.
        int other = QualelioSDKLogin.layoutType == 1 ? 2 : 1;
        int width = dialog.getWindow().getAttributes().width;
        // Layout type 3 changes the dialog's window width.
        sdkLogin.resizeLoginDialog(3);
        assertEquals(3, QualelioSDKLogin.layoutType);
        assertNotEquals(width, dialog.getWindow().getAttributes().width);
        sdkLogin.resizeLoginDialog(other);

        Callback callback = login();
        // Without a number app id, initPhoneNumberInstance fails the pending login with
        // APPID_REQUIRED.
        QualelioSDK.getInstance().setNumberAppId(null);
        sdkLogin.initPhoneNumberInstance(activity);
        assertEquals("APPID_REQUIRED", callback.last().getString("errorCode"));

        // showMainLoginPage puts its own scope, s2 here, into the main page URL.
        sdkLogin.showMainLoginPage(activity, "s2", 2);
        assertTrue(loadedUrl(ShadowDialog.getLatestDialog()).contains("?r=Authorization/main&appid=1034&scope=s2&tad="));
    }
}
