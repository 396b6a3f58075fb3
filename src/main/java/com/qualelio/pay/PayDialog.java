/*
 * Shows the payment web page in a dialog and acts on the links it opens. Each request from the web
 * view goes to _handleScheme. Links in the app's own scheme are routed by host to order, pay or
 * close actions and the dialog is dismissed; other links go to handleOutlinks. An order link
 * creates the matching channel's pay manager, which takes over the payment. A pay link reports the
 * final result to QualelioSDKPay.payResult.
 */
package com.qualelio.pay;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;
import com.qualelio.util.WebviewDialog;

import org.json.JSONObject;

public class PayDialog extends WebviewDialog {

    /**
     * Read once when the dialog is built, and the custom scheme is derived from it, so a later
     * change to the SDK app id is not seen by this dialog.
     */
    private final String appId = QualelioSDK.getInstance().getAppId();
    private final int userid;

    public PayDialog(Activity activity, int dialogSize, int userid) {
        super(activity, dialogSize);
        this.userid = userid;
    }

    /**
     * Every cancel of the dialog, including the close link, is reported to the pay listener as a
     * cancel before the dialog itself closes.
     */
    @Override
    public void cancel() {
        QualelioSDKPay.payResult.onCancel();
        super.cancel();
    }

    public void loadPage(String url) {
        super.setBackHidden();
        super.loadWebPage(url);
        super.handleWebviewUrl((webView, request) -> _handleScheme(request));
    }

    /*
    拦截本应用scheme的请求并处理，其余请求按外链处理
     */
    private boolean _handleScheme(String request) {
        LogUtil.d("QUALELIO-PAY", "handle request: " + request);

        Uri uri = Uri.parse(request);
        // With an app id of "100" the scheme is the fixed prefix followed by "100". Only links in
        // exactly that scheme are intercepted, and String.equals compares it case-sensitively.
        String scheme = "qualelio" + this.appId;
        if (uri.getScheme().equals(scheme)) {
            _catchJsUri(uri);
            // The dialog is dismissed after the action runs, whatever the host, so an unrecognised
            // host still closes it.
            this.dismiss();
            return true;
        } else {
            return handleOutlinks(request, uri);
        }
    }

    private void _catchJsUri(Uri uri) {
        String host = uri.getAuthority();
        switch (host) {
            case "pay":
                this._processPay(uri);
                break;
            case "order":
                this._processOrder(uri);
                break;
            case "close":
                this.cancel();
                break;
            default:
                break;
        }
    }

    private void _processOrder(Uri uri) {
        // A path of /error reports CREATE_ORDER_ERROR with the message parameter and the details
        // from getErrDescription, and no pay manager is started.
        if (uri.getPath().equals("/error")) {
            JSONObject errData = getErrDescription(uri);
            String errMsg = uri.getQueryParameter("message");
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.CREATE_ORDER_ERROR, errData, errMsg));
            return;
        }

        String payChannel = uri.getQueryParameter("type");
        String gameOrderId = uri.getQueryParameter("gameOrderId");
        String transactionId = uri.getQueryParameter("qualelioTransactionId");
        String uuid = uri.getQueryParameter("uuid");

        QualelioSDK sdk = QualelioSDK.getInstance();
        // 检测appid
        String thirdAppId = uri.getQueryParameter("third_appid");
        // If the returned app id differs from the configured one, the order stops with
        // APPID_REQUIRED before any pay manager is made.
        if (!checkThirdAppId(payChannel, thirdAppId)) {
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.APPID_REQUIRED, null, payChannel + " appid配置不正确!"));
            return;
        }
        // Each channel gets a new manager with the user id set before processOrderRequest. wechat
        // and qpay pass their configured app id, while mbpay and alipay pass an empty string.
        switch (payChannel) {
            case "wechat": {
                String strWechat = uri.getQueryParameter("data");
                WechatPayMgr wechatPayMgr = new WechatPayMgr();
                wechatPayMgr.setUserid(this.userid);
                wechatPayMgr.processOrderRequest(this.gameActivity, sdk.getWxAppId(), strWechat, transactionId, gameOrderId, uuid);
                break;
            }
            case "qpay": {
                String strPayInfo = uri.getQueryParameter("data");
                QpayMgr qpayMgr = new QpayMgr();
                qpayMgr.setUserid(this.userid);
                qpayMgr.processOrderRequest(this.gameActivity, sdk.getQQAppId(), strPayInfo, transactionId, gameOrderId, uuid);
                break;
            }
            case "mbpay": {
                String strPayInfo = uri.getQueryParameter("data");
                MbPayMgr mbPayMgr = new MbPayMgr();
                mbPayMgr.setUserid(this.userid);
                mbPayMgr.processOrderRequest(this.gameActivity, "", strPayInfo, transactionId, gameOrderId, uuid);
                break;
            }
            case "alipay": {
                String strPayInfo;
                try {
                    // Alipay's order string is the raw, still-encoded query from the first
                    // "app_id" onward, so "type=alipay&app_id=1&x=2" gives "app_id=1&x=2". If
                    // app_id is absent, indexOf returns -1 and substring throws, so the catch
                    // reports INTERFACE_ERROR.
                    String query = uri.getEncodedQuery();
                    // 截取从app_id开始的参数串
                    int index = query.indexOf("app_id");
                    strPayInfo = query.substring(index);
                } catch (Exception e) {
                    QualelioSDKPay.payResult.onFail(new Error(Error.Code.INTERFACE_ERROR, null, "解析错误"));
                    break;
                }
                AlipayMgr alipayMgr = new AlipayMgr();
                alipayMgr.setUserid(this.userid);
                alipayMgr.processOrderRequest(this.gameActivity, "", strPayInfo, transactionId, gameOrderId, uuid);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 检测服务器返回的appid是否与sdk配置的一致
     *
     * @param payChannel 渠道
     * @param thirdAppId 服务器返回的appid
     * @return 未配置或未返回appid时返回true，否则两者相等返回true
     */
    private boolean checkThirdAppId(String payChannel, String thirdAppId) {
        // A configured "a1" with a returned "b2" gives false. A returned "" skips the comparison
        // and gives true.
        String sdkAppId = QualelioSDK.getInstance().getThirdAppId(payChannel);
        if (sdkAppId != null && thirdAppId != null && !thirdAppId.equals("")) {
            // 对比配置的app_id和返回的是否相等
            return TextUtils.equals(sdkAppId, thirdAppId);
        } else {
            // 未配置或未返回appid时不做校验
            return true;
        }
    }

    private void _processPay(Uri uri) {
        // An /error path reports PAY_FAILED. Any other path counts as success and passes the
        // transaction and game order ids from the query, which are null if those parameters are
        // missing.
        if (uri.getPath().equals("/error")) {
            String errMsg = uri.getQueryParameter("message");
            JSONObject errData = getErrDescription(uri);
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.PAY_FAILED, errData, errMsg));
            return;
        }
        String gameOrderId = uri.getQueryParameter("gameOrderId");
        String qualelioTransactionId = uri.getQueryParameter("qualelioTransactionId");
        QualelioSDKPay.payResult.onSuccess(qualelioTransactionId, gameOrderId);
    }

}
