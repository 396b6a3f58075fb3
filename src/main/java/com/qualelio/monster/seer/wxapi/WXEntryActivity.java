/*
 * Receives WeChat callbacks for both login and share and routes each result by its response type
 * to the login or share result listener. In onCreate and again in onNewIntent, the intent is
 * handed to the shared WechatSdk.iwxapi, which calls back onReq or onResp on this activity.
 */
package com.qualelio.monster.seer.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.login.WechatLoginMgr;
import com.qualelio.share.QualelioSDKShare;
import com.qualelio.util.LogUtil;
import com.qualelio.wechatsdk.WechatSdk;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final WechatSdk wechatSdk = WechatSdk.getInstance();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WechatSdk.iwxapi.handleIntent(this.getIntent(), this);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent just handed to the
        // API.
        this.setIntent(intent);

        WechatSdk.iwxapi.handleIntent(intent, this);
    }

    public void onReq(BaseReq baseReq) {
        LogUtil.d("QUALELIO-LOGIN-WECHAT", "onReq:" + baseReq.openId);
    }

    public void onResp(BaseResp baseResp) {
        LogUtil.d("QUALELIO-LOGIN-WECHAT", "Wechat login baseResp.errStr: " + baseResp.errStr);
        LogUtil.d("QUALELIO-LOGIN-WECHAT", "Wechat login baseResp.errCode: " + baseResp.errCode);
        // ERR_USER_CANCEL has no break, so it falls through and shares the cancel handling with
        // ERR_AUTH_DENIED.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // 用户取消认证
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // 用户拒绝认证
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    // An auth-type response is reported to the login listener as a cancel; any
                    // other response type is reported to the share listener.
                    QualelioSDKLogin.loginResult.onCancel();
                } else {
                    QualelioSDKShare.shareResult.onCancel();

                }
                this.finish();
                break;
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    // The cast is only reached for COMMAND_SENDAUTH responses, which carry the
                    // auth code.
                    String code = ((SendAuth.Resp) baseResp).code;
                    LogUtil.d("QUALELIO-LOGIN-WECHAT", "Wechat login success code: " + code);
                    // The authorization runs on its own thread, so finish is called at once
                    // without waiting for it.
                    new Thread(() -> gotoAuthorization(code)).start();
                    this.finish();
                }
                if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    QualelioSDKShare.shareResult.onSuccess();
                    this.finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 用微信返回的code进行授权登录
     */
    private void gotoAuthorization(String code) {
        WechatLoginMgr.gotoAuthorization(code);
    }
}
