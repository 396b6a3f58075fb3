/*
 * Receives each manager's outcome; every method is a no-op, so an instance that overrides nothing
 * ignores results.
 */
package com.qualelio.share;

import com.qualelio.taomeesdk.Error;

/**
 * 默认回调，可以根需要进行重写
 * */
public class ShareResult {

    public void onSuccess(){}

    public void onFail(Error error){}

    public void onCancel(){}
}
