/*
 * Default SDK callback: success does nothing, errors log their message.
 */
package com.qualelio.taomeesdk;

import com.qualelio.util.LogUtil;

public class SdkResult {

    public void onSuccess() {

    }

    public void onError(Error error) {
        LogUtil.d("QUALELIO-SDK", error.message);
    }
}
