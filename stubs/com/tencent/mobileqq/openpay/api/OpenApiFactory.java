/*
 * Stand-in for QQ wallet's pay SDK (com.tencent.mobileqq.openpay), billing that is not served.
 * It answers unpaid: the wallet is supported only when QQ is installed, an order only opens QQ,
 * and only a wallet callback Intent (qwallet<appid>://...?retCode=0) handed to handleIntent gives
 * a PayResponse that succeeds.
 */
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean isMobileQQSupportApi(String apiName) {
                try {
                    context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
                    return "pay".equals(apiName);
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean execApi(PayApi api) {
                if (!api.checkParams() || !isMobileQQSupportApi("pay")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwallet://pay?tokenId=" + api.tokenId
                        + "&callbackScheme=" + api.callbackScheme + "&serialNumber=" + api.serialNumber));
                intent.setPackage(QQ_PACKAGE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                Uri data = intent == null ? null : intent.getData();
                if (data == null || !("qwallet" + appId).equals(data.getScheme())) {
                    listener.onOpenResponse(null);
                    return false;
                }
                PayResponse response = new PayResponse();
                response.apiName = "pay";
                response.serialNumber = data.getQueryParameter("serialNumber");
                response.retMsg = data.getQueryParameter("retMsg");
                try {
                    response.retCode = Integer.parseInt(data.getQueryParameter("retCode"));
                } catch (NumberFormatException e) {
                    response.retCode = -2;
                }
                listener.onOpenResponse(response);
                return true;
            }
        };
    }
}
