/*
 * Writes an encrypted token pair for account 2001 into the TM_SDK_LOGIN preferences before the app
 * starts. It then checks that loginHandler answers from that saved login without a dialog.
 * Finally, the login socket authenticates the user and relays a server push to the message
 * handler.
 */
package com.qualelio.login;

import static com.qualelio.monster.seer.TestApp.account;
import static com.qualelio.monster.seer.TestApp.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qualelio.monster.seer.MainActivity;
import com.qualelio.monster.seer.TestApp;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.AESEncryptor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new process of the app, whose earlier run saved a login: the page calls sdkInit, then
 * loginHandler, after MainActivity has started.
 */
@RunWith(RobolectricTestRunner.class)
public class KeptLoginTest {

    @Test
    public void theSavedLoginIsUsedWithoutTheDialog() throws Exception {
        TestApp.init();
        // Index 0 is stored as the token and index 1 as the refresh token.
        String[] issued = account.issue("2001");
        // Stored the way the SDK stores them, AES-encrypted under the TOKEN_SID key; the expiry is
        // 7200 epoch seconds ahead, so the token reads as valid.
        RuntimeEnvironment.getApplication().getSharedPreferences("TM_SDK_LOGIN", 0).edit()
                .putString("USER_TOKEN", AESEncryptor.encrypt(issued[0], "TOKEN_SID"))
                .putString("USER_REFRESH_TOKEN", AESEncryptor.encrypt(issued[1], "TOKEN_SID"))
                .putString("USER_ACCOUNT", "2001")
                .putLong("USER_TOKEN_EXPIRE", System.currentTimeMillis() / 1000 + 7200).commit();
        MainActivity activity = TestApp.startApp();
        // Clears the static gameActivity kept by QualelioSDKLogin, as in a fresh process.
        TestApp.setStatic(QualelioSDKLogin.class, "gameActivity", null);
        final String[] shown = new String[1];
        QualelioSDK.getInstance().setMessageHandler(message -> shown[0] = message);

        execute(activity, "QualelioSDKCordovaPlugin", "sdkInit");
        JSONObject result = execute(activity, "QualelioSDKCordovaPlugin", "loginHandler", "state", "").next(1);
        assertEquals("success", result.getString("type"));
        assertEquals(issued[0], result.getString("token"));
        assertEquals("2001", result.getString("uid"));
        // No dialog was shown at all, so the saved login was used as it stands.
        assertNull(ShadowDialog.getLatestDialog());

        // Its login socket shows the messages that the server pushes.
        TestApp.waitUntil(() -> account.socketMessages("common/authentication").stream().anyMatch(m -> "2001".equals(m.getString("uid"))));
        // Repeated until the account server reports at least one socket that took the push.
        TestApp.waitUntil(() -> account.push("停服维护") > 0);
        TestApp.waitUntil(() -> "停服维护".equals(shown[0]));
    }
}
