/*
 * Stand-in for the Amazon In-App Purchasing SDK (no registry here serves it; the Amazon store
 * cannot be reached). Only the members that AmazonPurchasing uses.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse userDataResponse);

    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

    void onPurchaseResponse(PurchaseResponse purchaseResponse);

    void onProductDataResponse(ProductDataResponse productDataResponse);
}
