/*
 * Stand-in for the ONE store in-app purchase SDK (no registry here serves it; the store cannot be
 * reached). Only the members that OneStorePurchase uses.
 */
package com.onestore.iap.api;

public class PurchaseData {
    private final String purchaseId;
    private final String productId;
    private final String developerPayload;

    public PurchaseData(String purchaseId, String productId, String developerPayload) {
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.developerPayload = developerPayload;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "{\"purchaseId\":\"" + purchaseId + "\",\"productId\":\"" + productId + "\",\"developerPayload\":\"" + developerPayload + "\"}";
    }
}
