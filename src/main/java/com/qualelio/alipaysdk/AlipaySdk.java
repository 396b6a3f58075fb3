/*
 * Starts an Alipay payment for a prepared order string on a new background thread, because
 * PayTask.payV2 blocks until the payment flow ends. The result map is posted back through the
 * caller's Handler.
 */
package com.qualelio.alipaysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AlipaySdk {

    public void payHandler(Activity activity, String orderInfo, Handler handler) {
        Log.d("QUALELIO-PAY ALIPAY", "orderinfo: " + orderInfo);

        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(orderInfo, true);

            Message msg = new Message();
            // The Handler receives the result map as Message.obj and must cast it back to
            // Map<String, String>; the message's what field stays 0.
            msg.obj = result;
            handler.sendMessage(msg);
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
