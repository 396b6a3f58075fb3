/*
 * Starts a QQ wallet payment from order fields held in a JSON object, and reports problems through
 * a static listener and a blocking dialog. Callers set the app id and the listener first, then
 * call payHandler on the singleton. payHandler builds the shared openApi, checks that mobile QQ
 * supports payment, fills a PayApi and executes it. The final result arrives later in QpaySdk's
 * partner activity, QpayEntryActivity, which reads the same static openApi and qpayListener.
 */
package com.qualelio.qpay;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import java.util.UUID;

import org.json.JSONObject;

public class QpaySdk {


  /**
   * Shared with QpayEntryActivity, and reassigned by payHandler on each payment.
   */
  public static IOpenApi openApi = null;
  private static String QQ_APP_ID;
  private static QpaySdk instance = new QpaySdk();

  private QpaySdk() {

  }

  public static QpaySdk getInstance() {
    return instance;
  }

  public static String getQqAppId() {
    return QQ_APP_ID;
  }

  public static void setQqAppId(String qqAppId) {
    QQ_APP_ID = qqAppId;
  }

  public static QpayListener qpayListener;

  public static class QpayListener {
    public void onSuccess() {
      Log.d("Qpay", "SUCCESS");
    }

    public void onFail(String msg) {
      Log.d("Qpay", "FAIL: " + msg);
    }

    public void onCancel() {
      Log.d("Qpay", "CANCEL");
    }
  }

  public void payHandler(Activity activity, JSONObject params) throws Exception {
    // Any exception lands in the catch below and is reported as a generic wallet error, including
    // a JSONException from a missing order field such as tokenId.
    try {
      String appid = params.getString("appId");

      openApi = OpenApiFactory.getInstance(activity, QpaySdk.getQqAppId());
      //判断用户手机QQ是否已安装
      if (!hasInstalledQQ(activity)) {
        return;
      }

      PayApi api = new PayApi();
      api.appId = appid;
      // A fixed prefix is joined to a random UUID with its dashes removed (32 hex characters), so
      // every call produces a new serial number.
      api.serialNumber = "taomeesdk_qpayapp_" + UUID.randomUUID().toString().replace("-", "");
      //开发者约定的key，这里约定的是qwallet+appid
      api.callbackScheme = "qwallet" + QpaySdk.getQqAppId();
      api.tokenId = params.getString("tokenId");
      api.pubAcc = params.getString("pubAcc");
      api.pubAccHint = "";
      api.nonce = params.getString("nonce");
      // The timestamp is in whole seconds, so 1000500 ms becomes 1000.
      api.timeStamp = System.currentTimeMillis() / 1000;
      api.bargainorId = params.getString("bargainorId");
      api.sig = params.getString("sign");//签名
      api.sigType = "HMAC-SHA1";

      if (api.checkParams()) {
        //去支付
        openApi.execApi(api);
      } else {
        _handlerError(activity, "订单参数错误!");
      }
    } catch (Exception e) {
      e.printStackTrace();
      _handlerError(activity, "QQ钱包系统错误!");
    }
  }

  public boolean hasInstalledQQ(Context activity) {
    // Relies on openApi having been set, which payHandler does just before calling this.
    boolean result = openApi.isMobileQQSupportApi("pay");
    if (!result) {
      _handlerError(activity, "请先安装手机QQ！");
    }
    return result;
  }

  /**
   * The context must be able to host a dialog, normally a live Activity. The listener is told of
   * the failure too, so the payment ends.
   */
  private void _handlerError(Context activity, String msg) {
    // setQpayListener must have been called first, because this calls the listener without a null
    // check.
    qpayListener.onFail(msg);
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog
        .setTitle("QQ钱包呼起失败")
        .setMessage(msg)
        .setPositiveButton("确定", null);
    dialog.setCancelable(false);
    dialog.create().show();
  }

  public void setQpayListener(QpayListener qpayListener) {
    QpaySdk.qpayListener = qpayListener;
  }
}
