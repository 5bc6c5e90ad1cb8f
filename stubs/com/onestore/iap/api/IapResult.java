/*
 * Stand-in for the ONE store in-app purchase SDK (no registry here serves it; the store cannot be
 * reached). Only the members that OneStorePurchase uses.
 */
package com.onestore.iap.api;

public class IapResult {
    public static final int RESULT_USER_CANCELED = 1;

    private final int code;
    private final String description;

    public IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return description + " (" + code + ")";
    }
}
