/*
 * Stand-in for QQ wallet's pay SDK (com.tencent.mobileqq.openpay), billing that is not served:
 * receives the wallet's answer.
 */
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public interface IOpenApiListener {
    void onOpenResponse(BaseResponse response);
}
