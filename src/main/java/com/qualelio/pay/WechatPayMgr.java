/*
 * Turns the server's order response into WechatPayParams and starts an app payment through
 * WechatSdk. The string overload parses JSON and delegates to the JSON overload, which copies five
 * fields. If any field is missing, it reports JSON_PARSE_ERROR and stops before the SDK is
 * touched.
 */
package com.qualelio.pay;

import android.app.Activity;

import com.qualelio.taomeesdk.Error;
import com.qualelio.util.LogUtil;
import com.qualelio.wechatsdk.WechatPayParams;
import com.qualelio.wechatsdk.WechatSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatPayMgr extends ThirdPayMgr {

    public WechatPayMgr() {
        // Sets the static type shared with the other ThirdPayMgr subclasses, so wechat_app is what
        // gets saved only if this was the last manager constructed.
        type = "wechat_app";
    }

    private void payHandler(Activity context, String appId, WechatPayParams reqParams) {
        WechatSdk sdkInstance = WechatSdk.getInstance();
        // initSdk runs on each payment with the application context, so the SDK is registered with
        // the app id passed for this order.
        sdkInstance.initSdk(context.getApplicationContext(), appId);
        sdkInstance.wechatPay(context, reqParams);
    }

    @Override
    public void handleOrderResponse(Activity context, String thirdAppId, JSONObject response_data) {
        LogUtil.d("QUALELIO-PAY", "WECHAT handler order response");
        WechatPayParams wechatReqParams = new WechatPayParams();
        try {
            wechatReqParams.setPartnerId(response_data.getString("partnerid"));//商家id
            wechatReqParams.setPrepayId(response_data.getString("prepayid"));//预支付订单
            wechatReqParams.setNonceStr(response_data.getString("noncestr"));// 随机串
            wechatReqParams.setTimeStamp(response_data.getString("timestamp"));// 时间戳
            wechatReqParams.setSign(response_data.getString("sign"));// 签名
        } catch (JSONException e) {
            // This calls the pay callback directly, which has the same effect as noticeBackFail.
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.JSON_PARSE_ERROR));
            return;
        }
        payHandler(context, thirdAppId, wechatReqParams);
    }

    @Override
    public void handleOrderResponse(Activity context, String thirdAppId, String response_body) {
        try {
            JSONObject resp_json = new JSONObject(response_body);
            handleOrderResponse(context, thirdAppId, resp_json);
        } catch (JSONException e) {
            LogUtil.d("QUALELIO-PAY", "WechatPayMgr handle data from h5 error");
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.JSON_PARSE_ERROR));
        }
    }
}
