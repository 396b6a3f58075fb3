/*
 * Receives the WeChat payment result, reports it through ThirdPayMgr's static notice methods, then
 * closes. In onCreate and onNewIntent, the intent goes to the shared WechatSdk.iwxapi, which calls
 * back onResp here.
 */
package com.qualelio.monster.seer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualelio.pay.ThirdPayMgr;
import com.qualelio.taomeesdk.Error;
import com.qualelio.util.LogUtil;
import com.qualelio.wechatsdk.WechatSdk;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final WechatSdk wechatSdk = WechatSdk.getInstance();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WechatSdk.iwxapi.handleIntent(this.getIntent(), this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        WechatSdk.iwxapi.handleIntent(intent, this);
    }

    public void onReq(BaseReq baseReq) {
        LogUtil.d("QUALELIO-PAY-WECHAT", "onReq:" + baseReq.openId);
    }

    public void onResp(BaseResp baseResp) {
        LogUtil.d("QUALELIO-PAY-WECHAT", "Wechat pay onResp: " + baseResp.errStr);

        LogUtil.d("QUALELIO-PAY-WECHAT", "Wechat pay onResp: 错误码" + baseResp.errCode);

        // Only a pay-type response is decoded. Any other type is reported as WECHAT_PAY_FAILED
        // with the type number in the message; for example, a type of 1 gives "返回类型错误:[1]".
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) { // 充值成功
                // Success passes whatever transaction and order id ThirdPayMgr last recorded, not
                // values taken from the response.
                ThirdPayMgr.noticeBackSucc(ThirdPayMgr.getLastTransaction(), ThirdPayMgr.getLastOrderId());
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) { // 用户取消
                ThirdPayMgr.noticeBackCancel();
            } else { // 其他错误
                ThirdPayMgr.noticeBackFail(new Error(Error.Code.WECHAT_PAY_FAILED, null, baseResp.errStr));
            }
        } else {
            ThirdPayMgr.noticeBackFail(new Error(Error.Code.WECHAT_PAY_FAILED, null, "返回类型错误:[" + baseResp.getType() + "]"));
        }
        // finish runs on every path, so each response closes the activity after exactly one
        // notice.
        this.finish();
    }
}
