/*
 * Carries an SDK failure as a Code category, a text message and the raw JSON reply it came from,
 * if any. The shorter constructors chain down to the three-argument one and fill in defaults: no
 * arguments gives UNKNOWN_ERROR, a missing JSON object stays null and a missing message becomes an
 * empty string.
 */
package com.qualelio.taomeesdk;

import org.json.JSONObject;

public class Error {

    public enum Code {
        SUCCESS,
        APPID_REQUIRED,
        INIT_FAILED,
        INVALID_PARAMS_ERROR,
        NET_ERROR,
        UNKNOWN_ERROR,
        JSON_PARSE_ERROR,
        INTERFACE_ERROR,
        THIRDAPP_ERROR,
        LOGIN_ERROR,
        TOKEN_ERROR,
        PERSONAL_ERROR,
        CREATE_ORDER_ERROR,
        PAY_FAILED,
        QQ_PAY_FAILED,
        WECHAT_PAY_FAILED,
        ALIPAY_FAILED,
        MB_PAY_FAILED,
        MB_PAY_INSUFFICIENT,
        ORDER_NOT_FOUND,
        QPAY_FAILED,
        THIRD_SHARE_FAILED
    }

    public Code errorCode;
    public String message;
    public JSONObject originError;

    public Error() {
        this(Code.UNKNOWN_ERROR);
    }

    public Error(Code code) {
        this(code, null);
    }

    public Error(Code code, JSONObject originError) {
        this(code, originError, "");
    }

    public Error(Code code, JSONObject originError, String msg) {
        this.errorCode = code;
        this.message = msg;
        this.originError = originError;
    }
}
