/*
 * Stand-in for the one-tap phone-number sign-in SDK, a carrier sign-in service that is not served:
 * no carrier answers here, so its pre-fetch of the number fails at once with a code and a message.
 */
package com.qualelio.numbersdk;

import android.app.Activity;

public class PhoneNumberSdk {
    public static final String CODE_NO_CARRIER = "-10001";
    private static final PhoneNumberSdk instance = new PhoneNumberSdk();

    private String appId;
    private PhoneNumberListener pnListener;

    private PhoneNumberSdk() {
    }

    public static PhoneNumberSdk getInstance() {
        return instance;
    }

    public void initPnInstance(Activity activity, String appId) {
        this.appId = appId;
    }

    public void initSdk(Activity activity) {
    }

    public void preLogin(PreLoginCallback callback) {
        callback.onFail(CODE_NO_CARRIER, "no carrier sign-in service for app " + appId);
    }

    public void setPnListener(PhoneNumberListener listener) {
        this.pnListener = listener;
    }

    public interface PreLoginCallback {
        void onFail(String code, String message);
    }

    public interface PhoneNumberListener {
        void onLoginByToken(String token);

        void onFail(String msg);

        void onLoginByOtherWay();
    }
}
