/*
 * Stand-in for the Amazon In-App Purchasing SDK (no registry here serves it; the Amazon store
 * cannot be reached). Only the members that AmazonPurchasing uses.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Answers on the calling thread. It answers unpaid (FAILED, no receipt) unless a test's own call
 * to setPaying(true) lets the buyer pay; a paid receipt stays unfulfilled until notifyFulfillment.
 */
public class PurchasingService {
    private static PurchasingListener listener;
    private static UserData userData;
    private static boolean paying = false;
    public static final List<Receipt> unfulfilled = new ArrayList<Receipt>();
    public static final List<Receipt> fulfilled = new ArrayList<Receipt>();

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        userData = new UserData("amzn_" + XinydUtils.getDeviceId(context).substring(0, 16), "US");
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /**
     * A receipt that was paid but never handed to the app, as when the app stopped mid-purchase.
     */
    public static synchronized Receipt grantReceipt(String sku) {
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku);
        unfulfilled.add(receipt);
        return receipt;
    }

    public static void purchase(String sku) {
        if (paying) {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, userData, grantReceipt(sku)));
        } else {
            listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, userData, null));
        }
    }

    public static void getUserData() {
        listener.onUserDataResponse(new UserDataResponse(userData));
    }

    /**
     * Replays the receipts not fulfilled yet.
     */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> receipts;
        synchronized (PurchasingService.class) {
            receipts = new ArrayList<Receipt>(unfulfilled);
        }
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData, receipts));
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Receipt receipt : new ArrayList<Receipt>(unfulfilled)) {
            if (receipt.getReceiptId().equals(receiptId) && result == FulfillmentResult.FULFILLED) {
                unfulfilled.remove(receipt);
                fulfilled.add(receipt);
            }
        }
    }
}
