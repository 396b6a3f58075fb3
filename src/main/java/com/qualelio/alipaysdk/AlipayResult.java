/*
 * Keeps the resultStatus and memo entries of a raw result map, read back through the two getters.
 */
package com.qualelio.alipaysdk;

import java.util.Map;

/**
 * Reads the result map that PayTask.payV2 returns.
 */
public class AlipayResult {
    private String resultStatus;
    private String memo;

    public AlipayResult(Map<String, String> rawResult) {
        // A null map leaves both getters returning null.
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
