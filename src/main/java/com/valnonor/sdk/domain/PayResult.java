package com.valnonor.sdk.domain;

import java.util.Map;

/**
 * The result map of an app pay SDK, read by its "resultStatus" and "result" keys.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    /**
     * A missing key leaves that field null.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
