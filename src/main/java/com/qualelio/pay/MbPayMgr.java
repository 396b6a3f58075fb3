/*
 * Maps a plain result code string from the mbpay channel directly to a ThirdPayMgr notice, with no
 * SDK call; the JSONObject overload does nothing.
 */
package com.qualelio.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.qualelio.taomeesdk.Error;

import org.json.JSONObject;

public class MbPayMgr extends ThirdPayMgr {

    public MbPayMgr() {
        type = "mbpay";
    }

    public void handleOrderResponse(Activity gameActivity, String token, String payOrderResponse) {
        // "0" and "3" both count as success and "1" as insufficient balance. Anything else, null
        // included, becomes MB_PAY_FAILED.
        if (TextUtils.equals(payOrderResponse, "0") || TextUtils.equals(payOrderResponse, "3")) {  // 0、3 成功
            ThirdPayMgr.noticeBackSucc(ThirdPayMgr.getLastTransaction(), ThirdPayMgr.getLastOrderId());
        } else if (TextUtils.equals(payOrderResponse, "1")) {  // 1 余额不足
            ThirdPayMgr.noticeBackFail(new Error(Error.Code.MB_PAY_INSUFFICIENT));
        } else {  // 其他错误
            ThirdPayMgr.noticeBackFail(new Error(Error.Code.MB_PAY_FAILED));
        }
    }

    @Override
    public void handleOrderResponse(Activity gameActivity, String token, JSONObject orderJson) {

    }
}
