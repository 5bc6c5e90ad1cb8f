package com.bravalio.platform.android.model;

/**
 * A ONE store purchase kept on the device: state 2 when the platform completed the order, 1 when
 * it refused; isSandbox 1 for a sandbox purchase.
 */
public class OneStoreOrder {
    private String userId;
    private String orderId;
    private String purchaseId;
    private String productId;
    private int state;
    private int isSandbox;

    public OneStoreOrder(String userId, String orderId, String purchaseId, String productId, int state, int isSandbox) {
        this.userId = userId;
        this.orderId = orderId;
        this.purchaseId = purchaseId;
        this.productId = productId;
        this.state = state;
        this.isSandbox = isSandbox;
    }

    public String getUserId() {
        return userId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public int getState() {
        return state;
    }

    public int getIsSandbox() {
        return isSandbox;
    }
}
