/*
 * Stand-in for QQ's open SDK (com.tencent.tauth), which is not served: the listener that login
 * and share results reach.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();

    void onWarning(int code);
}
