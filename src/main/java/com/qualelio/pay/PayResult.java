/*
 * Payment outcome callbacks with empty bodies, so an instance that overrides nothing ignores every
 * event.
 */
package com.qualelio.pay;

import com.qualelio.taomeesdk.Error;

public class PayResult {
    //支付成功回调
    public void onSuccess(String transaction_id, String game_order_id) {

    }

    //支付失败回调
    public void onFail(Error error) {}

    //支付取消回调
    public void onCancel() {}

    //上次交易回调
    public void onLastTransaction(String tx_transaction_id) {}
}
