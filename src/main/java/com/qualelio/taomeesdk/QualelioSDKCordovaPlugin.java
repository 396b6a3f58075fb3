/*
 * Bridges JavaScript calls from a Cordova web view to the native login, pay and share SDK
 * singletons. execute picks a handler by action name. Handlers that expect results first bind a
 * listener to that call's CallbackContext, then parse the JSON argument and start the SDK flow on
 * the main thread. Every listener reports through callbackSuccess, which sends an OK result with
 * keepCallback set, so one JavaScript callback can receive several events told apart by a "type"
 * field. pluginInitialize reads the app id from preferences, sdkInit hands it to the shared
 * QualelioSDK instance with a kick-off listener, and payHandler later reads the app id back from
 * that instance.
 */
package com.qualelio.taomeesdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.qualelio.login.LoginResult;
import com.qualelio.login.PersonalResult;
import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.pay.PayOrder;
import com.qualelio.pay.PayResult;
import com.qualelio.pay.QualelioSDKPay;
import com.qualelio.share.QQShareMgr;
import com.qualelio.share.SharePack;
import com.qualelio.share.ShareResult;
import com.qualelio.share.QualelioSDKShare;
import com.qualelio.share.WechatShareMgr;
import com.qualelio.share.WeiboShareMgr;
import com.qualelio.share.XiaohongshuShareMgr;
import com.qualelio.util.ScreenUtil;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualelioSDKCordovaPlugin extends CordovaPlugin {

    private final String LOG_TAG = "QUALELIO_PLUGIN";
    /**
     * 取得当前Activity对象
     */
    private Activity activity;
    /**
     * The configured app id after trimming in pluginInitialize; only initSdkHandler reads it
     * afterwards.
     */
    private String appId;

    //QualelioSDK单例模式 唯一实例
    private final QualelioSDK taomeesdk = QualelioSDK.getInstance();

    // 微博分享
    private WeiboShareMgr wbShare;

    @Override
    protected void pluginInitialize() {
        Log.d(LOG_TAG, "QualelioSDK Plugin initialize");
        CordovaPreferences prefs = webView.getPreferences();
        appId = prefs.getString("QUALELIO_APPID", "");
        // 去掉配置值的前6个字符; a value that is not set, or shorter, leaves the app id empty
        appId = appId.substring(Math.min(6, appId.length()));
        Log.d(LOG_TAG, "qualelio appid: " + appId + "," + taomeesdk.getWxAppId());
        // 初始化当前实例
        activity = cordova.getActivity();

        // 初始化微博分享
        if (taomeesdk.getWbAppId() != null) {
            // Created only when a Weibo app id is already set; otherwise wbShare stays null and
            // the "weibo" share type reports APPID_REQUIRED.
            wbShare = new WeiboShareMgr(activity, null);
            wbShare.initSdk();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "SUCCESSFULLY CALLED: " + action);

        // Fire-and-forget: no result is sent to callbackContext, and the placeholder user name and
        // path apply unless the first argument overrides them.
        if(action.equals("launchMiniProgram") ) {
            // A new WeChat API handle is created on each call, using the WeChat app id held by the
            // SDK singleton.
            IWXAPI iwxapi = WXAPIFactory.createWXAPI(this.cordova.getContext(), taomeesdk.getWxAppId());
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID";
            req.path = ""; //e.g. "pages/index/index?foo=1&bar=1&..."
            req.miniprogramType = 0;
            // A missing or null first argument keeps the defaults; a first argument that is not an
            // object makes getJSONObject throw JSONException out of execute.
            if(args.length() > 0 && ! args.isNull(0)){
                JSONObject arg_object = args.getJSONObject(0);
                if (arg_object != null) {
                    if(arg_object.has("userName")) req.userName = arg_object.getString("userName");
                    if(arg_object.has("path")) req.path = arg_object.getString("path");
                    if(arg_object.has("miniProgramType"))  req.miniprogramType = arg_object.getInt("miniProgramType");
                }
            }
            iwxapi.sendReq(req); //发送请求
        } else if (action.equals("sdkInit")) {
            // Nothing is sent back right away; this call's callbackContext only receives later
            // kick-off events.
            initSdk(callbackContext);
        } else if (action.equals("loginHandler")) {
            // Both indexes must exist or getString throws JSONException; state is only logged, and
            // scope is the one value passed on to the login flow.
            String state = args.getString(0);
            Log.d(LOG_TAG, "STATE: " + state);
            String scope = args.getString(1);
            Log.d(LOG_TAG, "SCOPE: " + scope);
            loginHandler(scope, callbackContext);
        } else if (action.equals("logoutHandler")) {
            // Logout and switch send no result through this call's callbackContext.
            QualelioSDKLogin.getInstance().logout();
        } else if (action.equals("switchHandler")) {
            QualelioSDKLogin.getInstance().switchAccount();
        } else if (action.equals("payHandler")) {
            // The pay listener is bound before the order is parsed and opened, so results for this
            // order reach this call's callbackContext.
            sdkPayCallbackInit(callbackContext);
            // 获取fastJson
            String payJSONString = args.getString(0);
            Log.d(LOG_TAG, "payHander: " + payJSONString);
            // Parsed with fastjson rather than org.json; when the payload has no sign key, paySign
            // is null.
            com.alibaba.fastjson.JSONObject paramJson = com.alibaba.fastjson.JSONObject.parseObject(payJSONString);
            final String paySign = paramJson.getString("sign");
            final PayOrder payOrder = buildPayOrder(paramJson);
            // The pay UI is opened on the main thread, because Cordova does not call execute on
            // it.
            activity.runOnUiThread(() -> QualelioSDKPay.getInstance().openPayOrder(activity, payOrder, paySign));
        } else if (action.equals("personalHandler")) {
            activity.runOnUiThread(() -> QualelioSDKLogin.getInstance().personal());
        } else if (action.equals("customerHandler")) {
            activity.runOnUiThread(() -> QualelioSDKLogin.getInstance().customer());
        } else if (action.equals("shareHandler")) {
            // The share listener is bound first, so results of this share reach this call's
            // callbackContext.
            sdkShareCallbackInit(callbackContext);
            final com.alibaba.fastjson.JSONObject shareParams = com.alibaba.fastjson.JSONObject.parseObject(args.getString(0));

            final String type = shareParams.getString("type");

            final SharePack sharePack;
            // url takes precedence over videoUrl; when neither key is present, the payload becomes
            // an image share that uses imageUrl.
            if (shareParams.containsKey("url")) {
                sharePack = new SharePack(SharePack.SHARE_TYPE_URL);
                sharePack.setPrimaryUrl(shareParams.getString("url"));
                sharePack.setTitle(shareParams.getString("title"));
                sharePack.setThumbUrl(shareParams.getString("imageUrl"));
            } else if (shareParams.containsKey("videoUrl")) {
                sharePack = new SharePack(SharePack.SHARE_TYPE_VIDEO);
                sharePack.setVideoUrl(shareParams.getString("videoUrl"));
            } else {
                sharePack = new SharePack(SharePack.SHARE_TYPE_IMG);
                sharePack.setThumbUrl(shareParams.getString("imageUrl"));
            }
            doShareHandler(type, sharePack);
        } else if (action.equals("setAvailableLoginType")) {
            // An empty or missing type leaves the supported login types unchanged.
            com.alibaba.fastjson.JSONObject loginParams = com.alibaba.fastjson.JSONObject.parseObject(args.getString(0));
            String type = loginParams.getString("type");
            if (!TextUtils.isEmpty(type)) {
                QualelioSDKLogin.getInstance().setSupportLoginType(type);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Sends the share straight through one channel's manager for a known channel name; any other
     * value, including null (treated as "all"), opens the share chooser window instead.
     */
    private void doShareHandler(String type, final SharePack sharePack) {
        if (type == null) {
            type = "all";
        }
        switch (type) {
            case "qq":
                new QQShareMgr(activity, sharePack, QQShareMgr.SHARE_TARGET_CONVERSATION).share();
                break;
            case "weixin":
                new WechatShareMgr(activity, sharePack, WechatShareMgr.SHARE_TARGET_CONVERSATION).share();
                break;
            case "wmoment":
                new WechatShareMgr(activity, sharePack, WechatShareMgr.SHARE_TARGET_MOMENTS).share();
                break;
            case "weibo":
                if (wbShare == null) {
                    QualelioSDKShare.shareResult.onFail(new Error(Error.Code.APPID_REQUIRED));
                    break;
                }
                wbShare.share(sharePack);
                break;
            case "qzone":
                new QQShareMgr(activity, sharePack, QQShareMgr.SHARE_TARGET_QZONE).share();
                break;
            case "xiaohongshu":
                new XiaohongshuShareMgr(activity, sharePack).share();
                break;
            // An unrecognised single name such as "line" also lands here and is stored as a
            // one-element list.
            default:
                if(!TextUtils.equals("all", type)) {
                    // For example "qq,weibo" becomes the list [qq, weibo] stored in the shared
                    // static shareTypes, until a later "all" clears it.
                    String[] hiddenChannels = type.split(",");
                    QualelioSDKShare.shareTypes = new ArrayList<String>(Arrays.asList(hiddenChannels));
                } else {
                    QualelioSDKShare.shareTypes = null;
                }
                activity.runOnUiThread(() -> QualelioSDKShare.getInstance().popupShareWindow(activity, sharePack));
                break;
        }

    }

    /**
     * Delegates unchanged to initSdkHandler.
     */
    private void initSdk(final CallbackContext callbackContext) {
        initSdkHandler(callbackContext);
    }

    private void initSdkHandler(final CallbackContext callbackContext) {
        Log.d(LOG_TAG, "initSdk");

        // Pushes the trimmed app id and the Application into the shared SDK. The kick-off listener
        // captures this call's callbackContext, so each later kick-off goes to the JavaScript
        // callback that was passed to sdkInit.
        taomeesdk.setAppId(appId);
        taomeesdk.setUserApp(activity.getApplication());
        taomeesdk.setKickOff(type -> {
            Log.d(LOG_TAG, "kick off called: " + type);
            JSONObject r = new JSONObject();
            try {
                r.put("type", type);
                callbackSuccess(callbackContext, r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        taomeesdk.setDebug(true);
    }

    /**
     * Binds the login and personal-centre listeners to this call's callbackContext, then starts
     * the login flow on the main thread with the activity's current orientation.
     */
    private void loginHandler(String scope, final CallbackContext callbackContext) {

        Log.d(LOG_TAG, "loginHandler: ");

        // 加载对象
        final QualelioSDKLogin taomeesdklogin = QualelioSDKLogin.getInstance();
        taomeesdklogin.setTad("AndroidSdkLoginTest");
        // 设置登录回调
        sdkLoginCallbackInit(callbackContext);

        // 设置个人中心回调
        taomeesdklogin.setPersonalCallback(new PersonalResult() {

            // The listener keeps one JSONObject and rewrites it on each logout, so every logout
            // sends that same object with type "logout".
            private final JSONObject r = new JSONObject();

            @Override
            public void onLogout() {
                try {
                    r.put("type", "logout");
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        activity.runOnUiThread(() -> taomeesdklogin.tmLogin(activity, scope, ScreenUtil.orientation(activity)));
    }

    /**
     * Each outcome is sent as an OK result with type success, error or cancel, so the JavaScript
     * side must check type to tell a failure apart.
     */
    protected void sdkLoginCallbackInit(final CallbackContext callbackContext) {
        // 平台登录业务结果回调（登录成功 / 登录失败 / 用户中途取消登录）
        QualelioSDKLogin.getInstance().setLoginCallback(new LoginResult() {
            // Each event sends a new object, so a cancel after a failure carries no old errorCode.
            /**
             * 登录成功回调
             *
             * @param token 用户唯一标识token
             * @param uid   用户id
             */
            @Override
            public void onSuccess(String token, String uid, String type) {
                Log.d(LOG_TAG, "login Success: " + uid + "," + type);
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "success");
                    r.put("uid", uid);
                    r.put("token", token);
                    r.put("loginType", type);
                    callbackSuccess(callbackContext, r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 登录失败回调
             *
             * @param error 错误
             */
            @Override
            public void onFail(Error error) {
                Log.d(LOG_TAG, "login fail: " + error.message + "[" + error.errorCode + "]");
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "error");
                    r.put("errorCode", error.errorCode);
                    r.put("errorDescription", error.message);
                    callbackSuccess(callbackContext, r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                Log.d(LOG_TAG, "login canceled by user");
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "cancel");
                    callbackSuccess(callbackContext, r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Besides success, error and cancel, the pay listener can report a lastTransaction event
     * carrying one string.
     */
    protected void sdkPayCallbackInit(final CallbackContext callbackContext) {
        //设置支付相关结果的回调
        QualelioSDKPay.getInstance().setPayCallback(new PayResult() {
            // Each event sends a new object, so a later cancel carries no old gameOrderId.

            @Override
            public void onSuccess(String qualelioTransactionId, String gameOrderId) {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "success");
                    r.put("gameOrderId", gameOrderId);
                    r.put("qualelioTransactionId", qualelioTransactionId);
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLastTransaction(String lastTransaction) {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "lastTransaction");
                    r.put("lastTransaction", lastTransaction);
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Error error) {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "error");
                    r.put("errorCode", error.errorCode);
                    r.put("errorDescription", error.message);
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "cancel");
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Share failures use type "fail", unlike the "error" used by the login and pay listeners.
     */
    protected void sdkShareCallbackInit(final CallbackContext callbackContext) {
        QualelioSDKShare.getInstance().setShareCallback(new ShareResult() {
            @Override
            public void onSuccess() {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "success");
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Error error) {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "fail");
                    r.put("errorCode", error.errorCode);
                    r.put("errorDescription", error.message);
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                JSONObject r = new JSONObject();
                try {
                    r.put("type", "cancel");
                    callbackSuccess(callbackContext, r);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * price must be present, because the Integer from getInteger is unboxed to int. uid may arrive
     * as a number or as text but must parse as a decimal int: "1024" gives 1024, while "abc"
     * throws NumberFormatException before any pay UI opens.
     */
    private PayOrder buildPayOrder(com.alibaba.fastjson.JSONObject paramJson) {
        String additionalDetail = paramJson.getString("additionalDetail");
        String gameOrderId = paramJson.getString("gameOrderId");
        int price = paramJson.getInteger("price");
        String productId = paramJson.getString("productId");
        String productName = paramJson.getString("productName");
        String roleId = paramJson.getString("roleId");
        String serverId = paramJson.getString("serverId");
        int uid = Integer.parseInt(paramJson.getString("uid"));

        PayOrder.PayOrderBuilder payOrderBuilder = PayOrder.builder();
        payOrderBuilder.additionalDetail(additionalDetail);
        // appid必须，取配置中的appId
        payOrderBuilder.appid(QualelioSDK.getInstance().getAppId());
        payOrderBuilder.gameOrderId(gameOrderId);
        payOrderBuilder.price(price);
        payOrderBuilder.productId(productId);
        payOrderBuilder.productName(productName);
        payOrderBuilder.roleId(roleId);
        payOrderBuilder.serverId(serverId);
        payOrderBuilder.uid(uid);
        return payOrderBuilder.build();

    }

    /**
     * keepCallback leaves the JavaScript callback registered after this result, so the same
     * context can carry several events, such as repeated kick-offs or logouts.
     */
    private void callbackSuccess(final CallbackContext callbackContext, JSONObject r) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, r);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
}
