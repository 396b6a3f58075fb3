package com.qualelio.wechatsdk;

/**
 * The fields of one WeChat pay request that come from the pay server's order.
 */
public class WechatPayParams {
    /**
     * The fields are public as well as settable; all stay null until set, and nothing here checks
     * them.
     */
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setPrepayId(String prepayId) {
        this.prepayId = prepayId;
    }

    public void setNonceStr(String nonceStr) {
        this.nonceStr = nonceStr;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
