/*
 * Calls the login host for three token operations: refreshing, exchanging an authorization code,
 * and checking validity. Each sends an asynchronous POST with an "r" route parameter and the app
 * id from the shared QualelioSDK instance. An anonymous UrlRequestUtil subclass receives the
 * parsed JSON reply in its runOnUiThread override. There, a "result" of 0 leads to success, while
 * other codes, request errors and parse exceptions lead to fail. getTokenFromJson turns the
 * reply's "data" object into a Token, converting the relative lifetime into an absolute expiry
 * time.
 */
package com.qualelio.taomeesdk;

import com.qualelio.login.QualelioSDKLogin;
import com.qualelio.util.LogUtil;
import com.qualelio.util.UrlRequestUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenHandler {
    /**
     * A refresh failure carries no message; the other two interfaces pass a short text.
     */
    public interface AfterTokenRefreshed {
        void fail();
        void success(Token newToken);
    }

    public interface AfterTokenTransformed {
        void fail(String msg);
        void success(Token token);
    }

    public interface AfterHandler {
        void fail(String msg);
        void success();
    }

    /**
     * Posts the old token's uid and refresh token. On success, the new token takes the old token's
     * type, because getTokenFromJson always leaves type at its default "qualelio".
     */
    public static void refreshToken(Token oldToken, AfterTokenRefreshed callback) {
        LogUtil.d("Token Handler RefreshToken is called");
        // 1. 获取参数
        HashMap<String,String> params = new HashMap<>();
        params.put("r", "Token/refresh");
        params.put("appid", QualelioSDK.getInstance().getAppId());
        params.put("uid", oldToken.userId);
        params.put("refresh_token", oldToken.refreshToken);

        // 2. 请求中心接口
        UrlRequestUtil urlRequestUtil = new UrlRequestUtil() {
            @Override
            public void runOnUiThread(JSONObject result, Exception error) {
                // 3. 回调
                if (error != null) {
                    callback.fail();
                    LogUtil.d("refresh token request error: " + error.getMessage());
                    return;
                }
                try {
                    // A reply without an integer "result" throws here and ends in fail through the
                    // catch below.
                    int resultCode = result.getInt("result");
                    if (resultCode == 0) {
                        Token newToken = getTokenFromJson(result.getJSONObject("data"));
                        if (newToken != null) {
                            newToken.setType(oldToken.type);
                            callback.success(newToken);
                        } else {
                            LogUtil.d("refresh token json parse error");
                            callback.fail();
                        }
                    } else {
                        String params_str = "appid: " + QualelioSDK.getInstance().getAppId() +
                                ", uid: " + oldToken.userId;
                        LogUtil.d("refresh token error:" + resultCode + ", params:"+ params_str);
                        // For result codes 20010 and 20011, neither success nor fail is called, so
                        // the caller gets no callback at all.
                        if(resultCode == 20010 ||  resultCode == 20011) {
                            // 这两个错误码不回调失败
                        } else {
                            callback.fail();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.d("refresh token exception:" + e.getMessage());
                    callback.fail();
                }
            }
        };
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        urlRequestUtil.postAsyncRequest(QualelioSDKLogin.loginHost, params, headers);
    }

    /**
     * Exchanges an authorization code for a token. A rejected code fails with a message that
     * includes the server's result code, e.g. "get user token error: 40001".
     */
    public static void transTokenByCode(String code, AfterTokenTransformed callback) {
        // 获取用户token
        // 1. 获取参数
        HashMap<String,String> params = new HashMap<>();
        params.put("r", "Token/trans");
        params.put("code", code);
        params.put("appid", QualelioSDK.getInstance().getAppId());

        // 2. 请求中心接口
        UrlRequestUtil urlRequestUtil = new UrlRequestUtil() {
            @Override
            public void runOnUiThread(JSONObject result, Exception error) {
                // 3. 回调
                if (error != null) {
                    callback.fail("请求失败，请稍后重试");
                    LogUtil.d("get user token request error: " + error.getMessage());
                    return;
                }
                try {
                    int resultCode = result.getInt("result");
                    if (resultCode == 0) {
                        Token newToken = getTokenFromJson(result.getJSONObject("data"));
                        if (newToken != null) {
                            // The token keeps the default type "qualelio"; unlike refreshToken,
                            // nothing overrides it here.
                            callback.success(newToken);
                        } else {
                            LogUtil.d("get user token error: json parse error");
                            callback.fail("Token格式解析错误");
                        }
                    } else {
                        String params_str = "code: " + code + ", appid: " +
                                QualelioSDK.getInstance().getAppId();
                        LogUtil.d("get user token error: " + resultCode + ", params: "+ params_str);
                        callback.fail("get user token error: "+ resultCode);
                    }
                } catch (Exception e) {
                    LogUtil.d("QUALELIO-LOGIN", "get user token err: " + e.getMessage());
                    e.printStackTrace();
                    callback.fail("后台格式解析错误");
                }
            }
        };
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        urlRequestUtil.postAsyncRequest(QualelioSDKLogin.loginHost, params, headers);
    }

    /**
     * Only result 0 counts as a valid login state; nothing else in the reply is read.
     */
    public static void checkToken(Token token, AfterHandler callback) {
        // 检查用户登录态
        // 1. 获取参数
        HashMap<String,String> params = new HashMap<>();
        params.put("r", "Token/check");
        params.put("appid", QualelioSDK.getInstance().getAppId());
        params.put("uid", token.userId);
        params.put("token", token.token);

        // 2. 请求中心接口
        UrlRequestUtil urlRequestUtil = new UrlRequestUtil() {
            @Override
            public void runOnUiThread(JSONObject result, Exception error) {
                // 3. 回调
                if (error != null) {
                    callback.fail("请求失败，请稍后重试");
                    LogUtil.d("check user token request error: " + error.getMessage());
                    return;
                }
                try {
                    int resultCode = result.getInt("result");
                    if (resultCode == 0) {
                        callback.success();
                    } else {
                        callback.fail("check user token error: " + resultCode);
                    }
                } catch (Exception e) {
                    LogUtil.d("QUALELIO-LOGIN", "check user token err: " + e.getMessage());
                    e.printStackTrace();
                    callback.fail("后台格式解析错误");
                }
            }
        };
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        urlRequestUtil.postAsyncRequest(QualelioSDKLogin.loginHost, params, headers);
    }


    /**
     * Needs token, uid, expire and refresh_token in data; if any is missing, the JSONException is
     * caught and null is returned. expire is a lifetime in seconds added to the current time, e.g.
     * 7200 at now 1,700,000,000 gives 1,700,007,200. refreshTokenExpire stays 0.
     */
    public static Token getTokenFromJson(JSONObject data) {
        try {
            String rToken = data.getString("token");
            String rUserId = data.getString("uid");
            long rExpire = data.getLong("expire");
            long nowTime = (new Date().getTime())/1000;

            String rRefreshToken = data.getString("refresh_token");

            Token myToken = new Token();
            myToken.setToken(rToken);
            myToken.setExpire(rExpire + nowTime);
            myToken.setUserId(rUserId);
            myToken.setRefreshToken(rRefreshToken);

            return myToken;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
