package com.qualelio.pay;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * The all-args constructor is package-private, so callers outside this package build orders
 * through the builder.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Data
public class PayOrder {
    public String gameOrderId;//游戏订单号
    public String productId;//产品ID
    public String productName;//产品名字
    public int uid;//用户ID
    public int gameId;//游戏ID 非必须
    public int price;//价格数量
    public String additionalDetail;//附加说明
    public String roleId;//角色ID
    public String serverId;//游戏服务器号
    public String openid;//openid
    public String merchantId;//商户号
    public String merchantKey;//密钥
    public String appid;//应用APP ID

    /**
     * This field is not set by openPayOrder, which takes its signature as a separate md5Sign
     * argument.
     */
    public String paySign;//支付签名
}
