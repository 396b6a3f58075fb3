/*
 * Shared base for app payment managers. processOrderRequest keeps the activity's application
 * context and app id, saves the pending transaction to the TM_SDK_PAY preferences, then passes the
 * server's order response to the subclass's handleOrderResponse. Subclasses report outcomes
 * through the static notice methods, which forward to QualelioSDKPay.payResult. fetchTransaction
 * later reads the saved transaction back and asks the pay server for its status. gameContext and
 * type are static and shared by every manager, and gameContext must be set before any preference
 * method runs.
 */
package com.qualelio.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qualelio.taomeesdk.Error;
import com.qualelio.taomeesdk.QualelioSDK;
import com.qualelio.util.LogUtil;
import com.qualelio.util.UrlRequestUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ThirdPayMgr {
    /**
     * Preference file holding a single saved transaction; each save overwrites the keys of the
     * previous one.
     */
    private static final String TMSP_NAME = "TM_SDK_PAY";

    /**
     * Holds the application context rather than the activity, so keeping it in a static field does
     * not retain an activity.
     */
    private static Context gameContext;
    /**
     * Saved with the transaction by processOrderRequest; it stays 0 unless setUserid is called
     * first, and fetchTransaction treats a saved uid of 0 as no order.
     */
    private int userid;
    private String thirdAppId;

    protected static String type;
    /**
     * Copied once when the class initializes, so later changes to QualelioSDKPay.payServerHost are
     * not seen here.
     */
    protected static String payHost = QualelioSDKPay.payServerHost;

    public void setType(String mgrType) {
        // Example: "qq" becomes "qqapp", with no separator added.
        type = mgrType+"app";
    }

    public void setGameActivity(Activity context) {
        gameContext = context.getApplicationContext();
    }

    public void setThirdAppId(String appId) {
        this.thirdAppId = appId;
    }

    public void setUserid(int uid) {
        this.userid = uid;
    }

    public void processOrderRequest(final Activity context, String appId_setBy_developer, String response_body, String last_transaction_id, String game_order_id, String uuid) {
        setGameActivity(context);
        setThirdAppId(appId_setBy_developer);

        LogUtil.d("QUALELIO-PAY", "===================CREATE ORDER SUCCESS===================");

        LogUtil.d("QUALELIO-PAY", "READY TO SAVE TRANSACTION "+userid+","+type);
        //保存交易信息
        saveTransaction(last_transaction_id, game_order_id, uuid, userid, type);
        LogUtil.d("QUALELIO-PAY", "READY TO CALL "+type+" CLIENT "+thirdAppId);

        handleOrderResponse(context, thirdAppId, response_body);
    }

    public abstract void handleOrderResponse(Activity context, String thirdAppId, JSONObject response_json);

    public abstract void handleOrderResponse(Activity context, String thirdAppId, String response_body);

    //sdk调用成功
    public static void noticeBackSucc(String last_transaction_id, String game_order_id) {
        QualelioSDKPay.payResult.onSuccess(last_transaction_id, game_order_id);
    }

    //sdk调用取消
    public static void noticeBackCancel() {
        QualelioSDKPay.payResult.onCancel();
    }

    //错误回调给游戏
    public static void noticeBackFail(Error error) {
        QualelioSDKPay.payResult.onFail(error);
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * reads made right after see the new values.
     */
    public void saveTransaction(String lastTransactionId, String game_order_id, String uuid, int uid, String type) {
        SharedPreferences preferences = gameContext.getSharedPreferences(TMSP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("TMSDK_PAY_TRANSACTION", lastTransactionId);
        editor.putString("TMSDK_PAY_ORDER", game_order_id);
        editor.putString("TMSDK_PAY_UUID", uuid);
        editor.putInt("TMSDK_PAY_USERID", uid);
        editor.putString("TMSDK_PAY_TYPE", type);
        editor.apply();
    }

    public static String getLastTransaction() {
        SharedPreferences preferences = gameContext.getSharedPreferences(TMSP_NAME, Context.MODE_PRIVATE);
        return preferences.getString("TMSDK_PAY_TRANSACTION", "");
    }

    public static String getLastOrderId() {
        SharedPreferences preferences = gameContext.getSharedPreferences(TMSP_NAME, Context.MODE_PRIVATE);
        return preferences.getString("TMSDK_PAY_ORDER", "");
    }

    public static void fetchTransaction() {
        if (gameContext == null) {
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.INVALID_PARAMS_ERROR, null, "请创建新的订单"));
            return;
        }
        SharedPreferences preferences = gameContext.getSharedPreferences(TMSP_NAME, Context.MODE_PRIVATE);
        String transaction_id = preferences.getString("TMSDK_PAY_TRANSACTION", "");
        String uuid = preferences.getString("TMSDK_PAY_UUID", "");
        int uid = preferences.getInt("TMSDK_PAY_USERID", 0);

        // If any of the three is missing, the order counts as not found; the saved order id is not
        // needed for the fetch.
        if (TextUtils.isEmpty(transaction_id) || uid == 0 || TextUtils.isEmpty(uuid)) {
            QualelioSDKPay.payResult.onFail(new Error(Error.Code.ORDER_NOT_FOUND, null, "没有找到订单号"));
            return;
        }
        String urlParam = "appid=" + QualelioSDK.getInstance().getAppId();
        urlParam += "&transactionId=" + transaction_id;
        urlParam += "&uid=" + uid;
        urlParam += "&uuid=" + uuid;

        // Example: appid A, transaction T, uid 5 and uuid U give
        // r=pay/fetch&appid=A&transactionId=T&uid=5&uuid=U.
        String apiUri = "r=pay/fetch&" + urlParam;

        LogUtil.d("QUALELIO-PAY", "fetch order uri:" + apiUri);

        UrlRequestUtil urlRequestUtil = new UrlRequestUtil() {
            @Override
            public void runOnUiThread(JSONObject response, Exception e) {
                if (e != null) {
                    QualelioSDKPay.payResult.onFail(new Error(Error.Code.INTERFACE_ERROR));
                    return;
                }
                try {
                    int result = response.getInt("result");
                    // A result of 0 passes the whole data object on as a JSON string. Any other
                    // value reports err_desc as CREATE_ORDER_ERROR, along with the raw response.
                    if (result == 0) {
                        LogUtil.d("QUALELIO-PAY", "===================FETCH ORDER SUCCESS===================");
                        JSONObject data = response.getJSONObject("data");
                        QualelioSDKPay.payResult.onLastTransaction(data.toString());
                    } else {
                        String desc = response.getString("err_desc");
                        QualelioSDKPay.payResult.onFail(new Error(Error.Code.CREATE_ORDER_ERROR, response, desc));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    LogUtil.d("QUALELIO-PAY", "FETCH ORDER: JSON PARSE data ERROR");
                    QualelioSDKPay.payResult.onFail(new Error(Error.Code.JSON_PARSE_ERROR));
                }
            }
        };

        HashMap<String, String> header = new HashMap<>();
        header.put("Accept", "application/json");
        urlRequestUtil.postAsyncRequest(payHost, apiUri, header);
    }
}
