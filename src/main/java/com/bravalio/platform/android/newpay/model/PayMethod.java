/*
 * Reads one pay method from the platform's JSON object into immutable fields.
 */
package com.bravalio.platform.android.newpay.model;

import org.json.JSONObject;

/**
 * One pay method of a channel, as the platform lists it.
 */
public class PayMethod {
    private final String methodCode;
    private final String methodName;
    private final String methodIcon;
    private final String paymentUniqueId;
    private final double rebateRate;

    public PayMethod(JSONObject json) {
        // Missing keys default to empty strings and a rate of 0; e.g. {"method_code":"card"} gives
        // an empty name, icon and unique id and a rebate rate of 0.0.
        methodCode = json.optString("method_code", "");
        methodName = json.optString("method_name", "");
        methodIcon = json.optString("method_icon", "");
        paymentUniqueId = json.optString("payment_unique_id", "");
        // optDouble also parses a numeric string, so "0.05" reads as 0.05.
        rebateRate = json.optDouble("rebate_rate", 0);
    }

    public String getMethodCode() {
        return methodCode;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodIcon() {
        return methodIcon;
    }

    public String getPaymentUniqueId() {
        return paymentUniqueId;
    }

    public double getRebateRate() {
        return rebateRate;
    }
}
