/*
 * Stand-in for QQ wallet's pay SDK (com.tencent.mobileqq.openpay), billing that is not served.
 */
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {
    public String apiName;
    public String serialNumber;
    public int retCode = -9999;
    public String retMsg;

    public boolean isSuccess() {
        return retCode == 0;
    }
}
