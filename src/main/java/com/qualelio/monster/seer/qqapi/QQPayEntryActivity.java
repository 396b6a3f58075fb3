/*
 * Receives the QQ Wallet payment result sent to this activity, passes it to the listener held in
 * QpaySdk, then closes. onCreate builds the open API object and stores it in the static
 * QpaySdk.openApi, which onNewIntent reuses, so onCreate must run before a new intent is handled.
 * Each handled response ends in one listener call followed by finish.
 */
package com.qualelio.monster.seer.qqapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qualelio.qpay.QpaySdk;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class QQPayEntryActivity extends Activity implements IOpenApiListener {

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        QpaySdk.openApi = OpenApiFactory.getInstance(this, QpaySdk.getQqAppId());
        QpaySdk.openApi.handleIntent(this.getIntent(), this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        QpaySdk.openApi.handleIntent(intent, this);
    }

    /**
     * A successful PayResponse goes to onSuccess. A failed one with retCode -1 goes to onCancel,
     * and any other retCode goes to onFail with its retMsg. A null response or one that is not a
     * pay response is reported through onFail with a fixed message.
     */
    public void onOpenResponse(BaseResponse response) {

        if (response != null) {
            if (response instanceof PayResponse) {
                PayResponse payResponse = (PayResponse) response;
                Log.d("QQ-PAY", " apiName:" + payResponse.apiName + " serialnumber:" + payResponse.serialNumber + " isSucess:" + payResponse.isSuccess() + " retCode:" + payResponse.retCode + " retMsg:" + payResponse.retMsg);

                if (payResponse.isSuccess()) {
                    QpaySdk.qpayListener.onSuccess();
                } else if (payResponse.retCode == -1) {
                    QpaySdk.qpayListener.onCancel();
                } else {
                    QpaySdk.qpayListener.onFail(payResponse.retMsg);
                }
            } else {
                QpaySdk.qpayListener.onFail("QQ钱包响应出错");
            }
        } else {
            QpaySdk.qpayListener.onFail("系统错误");
        }
        finish();
    }

    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
