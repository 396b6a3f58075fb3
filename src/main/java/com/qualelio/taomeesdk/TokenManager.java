/*
 * Keeps one login token cached, encrypted, in private SharedPreferences, and keeps it fresh with a
 * delayed refresh on a Handler. At startup initCachedToken decrypts the cache and either refreshes
 * the token at once, if it is expired, or saves it again. A successful refresh goes through
 * saveToken, which encrypts and stores the token, hands it to QualelioSDK, reports client info and
 * restarts the timer. When the timer fires, renewTokenHandler sets the static renewTimer flag and
 * refreshes; a failed refresh retries, then re-arms the timer. clearRenewTimer is the only place
 * the flag is reset and the pending post is removed.
 */
package com.qualelio.taomeesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.qualelio.util.AESEncryptor;
import com.qualelio.util.DateUtil;
import com.qualelio.util.LogUtil;

/**
 * Keeps a login token in private SharedPreferences, encrypted with AESEncryptor, and re-posts a
 * refresh on a fixed 20-minute handler timer after each save and after a refresh whose retries
 * all failed.
 */
public class TokenManager {

    protected static final String TMSDK_SEED_T = "TOKEN_SID";
    protected static final String TMSP_NAME = "TM_SDK_LOGIN";

    /**
     * 20 * 60 * 1000 = 1,200,000 ms between a save and the next scheduled refresh.
     */
    protected final int TOKEN_INTERVAL_TIME = 20 * 60 * 1000;
    /**
     * Static, so every TokenManager shares one guard; it stays true from a timer run until
     * clearRenewTimer resets it.
     */
    protected static boolean renewTimer;

    /**
     * A Handler made with no Looper argument binds to the Looper of the constructing thread, so
     * the refresh runs on that thread, and construction throws on a thread without a Looper.
     */
    protected Handler renewHandler = new Handler();
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks finds the pending post.
     */
    protected Runnable renewRunnable = this::renewTokenHandler;
    protected final String SP_TOKEN_KEY = "USER_TOKEN";
    protected final String SP_REFRESH_TOKEN_KEY = "USER_REFRESH_TOKEN";
    protected final String SP_USER_ACCOUNT_KEY = "USER_ACCOUNT";
    protected final String SP_TOKEN_EXPIRE_KEY = "USER_TOKEN_EXPIRE";
    protected final String SP_LOGIN_TYPE_KEY = "USER_LOGIN_TYPE";

    public void initCachedToken() {
        // Load cached token
        try {
            SharedPreferences sp =
                QualelioSDK.getInstance().getGameApplication().getSharedPreferences(TMSP_NAME, Context.MODE_PRIVATE);
            String token = sp.getString(SP_TOKEN_KEY, "");
            String refreshToken = sp.getString(SP_REFRESH_TOKEN_KEY, "");
            // Both stored strings must be non-empty; otherwise nothing is loaded and no timer is
            // started.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(refreshToken)) {
                // decrypt throws on a malformed value or a failed decryption; the catch below logs
                // it and leaves the SDK without a token.
                token = AESEncryptor.decrypt(token, TMSDK_SEED_T);
                refreshToken = AESEncryptor.decrypt(refreshToken, TMSDK_SEED_T);
                String user = sp.getString(SP_USER_ACCOUNT_KEY, "0");
                // Stored expiry is in seconds, as saveToken multiplies it by 1000 to format it.
                long expire = sp.getLong(SP_TOKEN_EXPIRE_KEY, 0);
                Token t = new Token();
                t.setToken(token);
                t.setExpire(expire);
                t.setUserId(user);
                t.setRefreshToken(refreshToken);
                // The default is the Token's own type, so a missing key keeps whatever value Token
                // starts with.
                t.setType(sp.getString(SP_LOGIN_TYPE_KEY, t.type));
                if (t.isExpired()) {
                    LogUtil.d("QUALELIO-SDK", "USER_TOKEN from cache need Refresh now: " + expire + "");
                    this.refreshToken(t);
                } else {
                    LogUtil.d("QUALELIO-SDK", "USER_TOKEN from cache is not expired");
                    // Saving a valid cached token re-encrypts it with a fresh salt and IV, sets it
                    // on the SDK and starts the renew timer.
                    this.saveToken(t);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("init token in SharedPreferences error:" + e.getMessage());
        }
    }

    public void saveToken(Token t) {
        // Must run first: saveClientInfo reads the token back from QualelioSDK, which
        // saveTokenHandler sets.
        this.saveTokenHandler(t);
        LogUtil.saveClientInfo();
        LogUtil.d(
            "QUALELIO-LOGIN",
            "Refresh TOKEN AFTER SAVE, 过期时间:" + DateUtil.dateFormatByMsTime(t.expire * 1000L) + ", 定时: " + TOKEN_INTERVAL_TIME
        );
        // Clearing before posting leaves a single pending refresh and resets the renewTimer guard.
        this.afterSaveToken();
    }

    private void afterSaveToken() {
        this.clearRenewTimer();
        this.setRenewTokenTimer();
    }

    protected void saveTokenHandler(Token t) {

        // Each call draws a new random salt and IV, so the stored strings differ on every save
        // even for the same token.
        String tokenEncoded = AESEncryptor.encrypt(t.token, TMSDK_SEED_T);
        String refreshTokenEncoded = AESEncryptor.encrypt(t.refreshToken, TMSDK_SEED_T);

        SharedPreferences.Editor editor = QualelioSDK
            .getInstance()
            .getGameApplication()
            .getSharedPreferences(TMSP_NAME, Context.MODE_PRIVATE)
            .edit();
        editor.putString(SP_TOKEN_KEY, tokenEncoded);
        editor.putLong(SP_TOKEN_EXPIRE_KEY, t.expire);
        editor.putString(SP_REFRESH_TOKEN_KEY, refreshTokenEncoded);
        editor.putString(SP_USER_ACCOUNT_KEY, t.userId);
        editor.putString(SP_LOGIN_TYPE_KEY, t.type);
        // apply writes to disk in the background; the in-memory preferences are updated at once.
        editor.apply();
        // refreshToken() and LogUtil read the token from here, not from the cache.
        QualelioSDK.getInstance().setUserToken(t);
        LogUtil.d("Token saved: " + t.expire);
    }

    protected void setRenewTokenTimer() {
        LogUtil.d("设置刷新token的定时器，: " + TOKEN_INTERVAL_TIME + "毫秒后开启");
        // postDelayed adds a post without removing earlier ones, so callers clear first.
        renewHandler.postDelayed(renewRunnable, TOKEN_INTERVAL_TIME);
    }

    protected void renewTokenHandler() {
        LogUtil.d("现在是:" + DateUtil.dateFormatNow() + "，准备刷新token。token刷新定时器是否早已开启（无需再开启）: " + renewTimer);
        // Once a timer run has set the flag, later runs return until clearRenewTimer resets it, so
        // only one timed refresh starts.
        if (renewTimer) {
            return;
        }
        renewTimer = true;
        this.refreshToken();
    }

    public void clearRenewTimer() {
        renewTimer = false;
        renewHandler.removeCallbacks(renewRunnable);
    }

    private int retryRefreshTimes = 0;
    private final int MAX_RETRY_REFRESH = 3;

    public void refreshToken() {
        // Refreshes the token held in memory by QualelioSDK; with none, the timer is cancelled and
        // nothing is sent.
        Token oldToken = QualelioSDK.getInstance().getUserToken();
        if (oldToken == null) {
            LogUtil.d("刷新token时，发现token为空，清空定时器，退出");
            this.clearRenewTimer();
            return;
        }
        refreshToken(oldToken);
    }

    public void refreshToken(final Token oldToken) {
        refreshToken(
            oldToken,
            new TokenHandler.AfterTokenRefreshed() {
                @Override
                public void success(Token t) {
                    saveToken(t);
                }

                @Override
                public void fail() {
                    // The same callback is passed on each retry, so the counter spans them;
                    // starting from 0, one attempt and three retries run before the timer is
                    // re-armed.
                    if (retryRefreshTimes < MAX_RETRY_REFRESH) {
                        LogUtil.d("刷新失败了？再尝试一下: " + retryRefreshTimes);
                        refreshToken(oldToken, this);
                        retryRefreshTimes++;
                    } else {
                        // With the retries used up, the guard is cleared and the next scheduled
                        // refresh tries again.
                        clearRenewTimer();
                        setRenewTokenTimer();
                    }
                }
            }
        );
    }

    /**
     * Results come back only through the handler's success or fail.
     */
    public void refreshToken(Token t, TokenHandler.AfterTokenRefreshed handler) {
        LogUtil.d("refreshToken called");
        TokenHandler.refreshToken(t, handler);
    }

    public void checkToken(Token t, TokenHandler.AfterHandler handler) {
        TokenHandler.checkToken(t, handler);
    }
}
