/*
 * Process-wide entry point that checks a game's pay order and opens the hosted payment page in a
 * PayDialog. openPayOrder fills in the SDK app id and checks the uid. It then builds a query
 * string from the order, the optional gameId, the caller's md5 signature and a fresh uuid state,
 * and loads it. The static payResult set through setPayCallback receives every failure here and
 * every ThirdPayMgr notice, so it must be set before paying.
 */
package com.qualelio.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.SignMakerUtil;
import com.qualelio.util.UuidUtil;
import com.qualelio.util.WebviewDialog;

public class QualelioSDKPay {

    private static final QualelioSDKPay instance = new QualelioSDKPay();
    public static String payServerHost = "https://pay-server.example/v3/";

    public static final int LAYOUT_DIALOG_LANDSCAPE = 1;
    public static final int LAYOUT_DIALOG_PORTRAIT = 2;
    public static final int LAYOUT_FULLSIZE = 3;
    private int layoutType = WebviewDialog.DIALOG_SIZE_MEDIUM;

    public int getLayoutType(){ return this.layoutType; }
    public void setLayoutType(int layoutType){ this.layoutType = layoutType; }

    private QualelioSDKPay() {
    }

    public static QualelioSDKPay getInstance() {
        return instance;
    }

    public static PayResult payResult;

    public void setPayCallback(PayResult payResult) {
        QualelioSDKPay.payResult = payResult;
    }

    public void openPayOrder(Activity context, PayOrder payOrder, String md5Sign) {
        if (payOrder == null) {
            payResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR, null, "订单信息有误"));
            return;
        }

        String appid = QualelioSDK.getInstance().getAppId();
        // An empty or null app id is rejected here.
        if (TextUtils.isEmpty(appid)) {
            payResult.onFail(new Error(Error.Code.APPID_REQUIRED));
            return;
        }

        payOrder.setAppid(appid);

        int userId = payOrder.uid;
        if (userId <= 0) {
            payResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR));
            return;
        }

        // Example: with gameId 7 and sign abc, the params end in &gameId=7&sign=abc, and the URL
        // is payServerHost, then ?r=pay/index&, then the params and &state= with a new uuid; a
        // gameId of 0 leaves that parameter out.
        String paramStr = SignMakerUtil.buildSignUri(payOrder);
        //可选参数  gameId
        if(payOrder.gameId != 0) {
            paramStr += "&gameId="+ payOrder.gameId;
        }

        paramStr += "&sign=" + md5Sign;
        String url = payServerHost + "?r=pay/index&" + paramStr + "&state=" + UuidUtil.uuid();
        PayDialog payDialog = new PayDialog(context, layoutType, userId);
        payDialog.loadPage(url);
        payDialog.show();
    }
}
