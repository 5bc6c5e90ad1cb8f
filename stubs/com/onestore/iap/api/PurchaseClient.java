/*
 * Stand-in for the ONE store in-app purchase SDK (no registry here serves it; the store cannot be
 * reached). Only the members that OneStorePurchase uses.
 */
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Answers on the calling thread. A purchase flow answers unpaid (onError) unless a test's own call
 * to setPaying(true) lets the buyer pay: then the store's payment screen is started for result,
 * and the purchase reaches the flow's listener through handlePurchaseData once the screen answers
 * RESULT_OK. A paid purchase not handed over yet is what queryPurchasesAsync finds.
 */
public class PurchaseClient {
    public static final String ACTION_PURCHASE = "com.onestore.iap.PURCHASE";

    private static boolean paying = false;
    public static final List<PurchaseData> undelivered = new ArrayList<PurchaseData>();

    private boolean connected = false;
    private PurchaseFlowListener flowListener;
    private PurchaseData flowPurchase;

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    public void connect(ServiceConnectionListener listener) {
        connected = true;
        listener.onConnected();
    }

    /**
     * The stand-in's store never needs an update, so there is nothing to launch.
     */
    public static void launchUpdateOrInstallFlow(Activity activity) {
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        if (connected) {
            listener.onSuccess();
        } else {
            listener.onErrorRemoteException();
        }
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> purchases;
        synchronized (PurchaseClient.class) {
            purchases = new ArrayList<PurchaseData>(undelivered);
            undelivered.clear();
        }
        listener.onSuccess(purchases, productType);
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                        String productType, String developerPayload, String gameUserId,
                                        boolean promotionApplicable, PurchaseFlowListener listener) {
        if (!paying) {
            listener.onError(new IapResult(IapResult.RESULT_USER_CANCELED, "The payment was not made"));
            return;
        }
        flowListener = listener;
        flowPurchase = new PurchaseData(UUID.randomUUID().toString(), productId, developerPayload);
        synchronized (PurchaseClient.class) {
            undelivered.add(flowPurchase);
        }
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("product_id", productId), requestCode);
    }

    /**
     * The payment screen answered RESULT_OK: the purchase of the flow goes to its listener.
     */
    public void handlePurchaseData(Intent data) {
        if (flowPurchase == null) {
            return;
        }
        synchronized (PurchaseClient.class) {
            undelivered.remove(flowPurchase);
        }
        PurchaseData purchase = flowPurchase;
        flowPurchase = null;
        flowListener.onSuccess(purchase);
    }

    public void terminate() {
        connected = false;
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }
}
