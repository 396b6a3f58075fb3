/*
 * Hands a server-created order to QpaySdk and routes the SDK's outcome back through ThirdPayMgr's
 * static notice methods. The string overload parses the body into JSON and delegates, and the JSON
 * overload registers a listener on the QpaySdk singleton before starting payment. On success the
 * ids reported are the transaction and order last written to shared preferences by
 * saveTransaction, not values returned by the SDK.
 */
package com.qualelio.pay;

import android.app.Activity;

import com.qualelio.qpay.QpaySdk;
import com.qualelio.taomeesdk.Error;
import com.qualelio.util.LogUtil;

import org.json.JSONObject;

public class QpayMgr extends ThirdPayMgr {
    public QpayMgr() {
        type = "qq_app";
    }

    @Override
    public void handleOrderResponse(Activity context, String qqAppId, JSONObject response_data) {
        QpaySdk.setQqAppId(qqAppId);
        QpaySdk.getInstance().setQpayListener(new QpaySdk.QpayListener() {
            @Override
            public void onSuccess() {
                noticeBackSucc(getLastTransaction(), getLastOrderId());
            }

            @Override
            public void onFail(String msg) {
                LogUtil.d("QUALELIO-PAY", "QQ-PAY FAILED: "+msg);
                noticeBackFail(new Error(Error.Code.QQ_PAY_FAILED, null, msg));
            }

            @Override
            public void onCancel() {
                noticeBackCancel();
            }
        });
        try {
            QpaySdk.getInstance().payHandler(context, response_data);
        } catch(Exception e){
            // Any exception thrown while starting payment becomes a QPAY_FAILED error instead of
            // reaching the caller.
            noticeBackFail(new Error(Error.Code.QPAY_FAILED, null, e.getMessage()));
        }
    }

    @Override
    public void handleOrderResponse(Activity context, String qqAppId, String response_body) {
        try {
            JSONObject jsonObj = new JSONObject(response_body);
            handleOrderResponse(context, qqAppId, jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
            noticeBackFail(new Error(Error.Code.JSON_PARSE_ERROR));
        }
    }
}
