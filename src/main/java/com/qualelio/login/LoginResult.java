/*
 * Callback for login outcomes: every method is an empty default that callers override as needed.
 */
package com.qualelio.login;

import com.qualelio.taomeesdk.Error;

public class LoginResult {
    public void onSuccess(String token, String uid, String loginType) {}
    public void onCancel() {}
    public void onFail(Error err) {}
}
