/*
 * Starts an Alipay payment from a server order string and turns the SDK's result message into a
 * ThirdPayMgr success, cancel or failure notice. handleOrderResponse passes the string and a
 * handler bound to the main looper to AlipaySdk.payHandler. The result arrives later as a message
 * whose obj is a String map. The JSONObject overload does nothing.
 */
package com.qualelio.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qualelio.alipaysdk.AlipayResult;
import com.qualelio.alipaysdk.AlipaySdk;
import com.qualelio.taomeesdk.Error;
import com.qualelio.util.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class AlipayMgr extends ThirdPayMgr {
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread posts the
     * result.
     */
    private final AlipayHandler mHandler = new AlipayHandler(Looper.getMainLooper());

    public AlipayMgr() {
        type = "alipay_app";
    }

    public void handleOrderResponse(Activity gameActivity, String token, String payOrderResponse) {
        AlipaySdk alipaySdk = new AlipaySdk();
        // SDK支付
        alipaySdk.payHandler(gameActivity, payOrderResponse, mHandler);
    }

    @Override
    public void handleOrderResponse(Activity gameActivity, String token, JSONObject orderJson) {

    }

    private static class AlipayHandler extends Handler {
        public AlipayHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is cast unchecked to a String map; any other object type would throw
            // ClassCastException here.
            AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
            String resultStatus = payResult.getResultStatus();
            LogUtil.d("QUALELIO-PAY", "ALIPAY: " + resultStatus);
            // Every status other than "9000" and "6001", including null, becomes ALIPAY_FAILED
            // carrying the result memo. TextUtils.equals compares a null status without throwing.
            if (TextUtils.equals(resultStatus, "9000")) {  // 9000 支付成功
                ThirdPayMgr.noticeBackSucc(ThirdPayMgr.getLastTransaction(), ThirdPayMgr.getLastOrderId());
            } else if (TextUtils.equals(resultStatus, "6001")) {  // 6001 用户取消
                ThirdPayMgr.noticeBackCancel();
            } else {  // 其他错误
                ThirdPayMgr.noticeBackFail(new Error(Error.Code.ALIPAY_FAILED, null, payResult.getMemo()));
            }
        }
    }
}
