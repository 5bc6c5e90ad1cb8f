/*
 * One Amazon receipt with its user, marketplace, status and order_sn; only the status can change
 * after construction.
 */
package com.bravalio.platform.android.model;

/**
 * An Amazon purchase kept on the device: status 2 once paid, 3 once fulfilled.
 */
public class AmazonOrder {
    private String receiptId;
    private String userId;
    private String marketplace;
    /**
     * The only mutable field; the receipt, user, marketplace and order_sn stay as constructed.
     */
    private int status;
    private String order_sn;

    public AmazonOrder(String receiptId, String userId, String marketplace, int status, String order_sn) {
        this.receiptId = receiptId;
        this.userId = userId;
        this.marketplace = marketplace;
        this.status = status;
        this.order_sn = order_sn;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOrder_sn() {
        return order_sn;
    }
}
