/*
 * Extends SdkResult with an empty logout callback that callers override.
 */
package com.qualelio.login;

import com.qualelio.taomeesdk.SdkResult;

public class PersonalResult extends SdkResult {
    public void onLogout() { }
}
