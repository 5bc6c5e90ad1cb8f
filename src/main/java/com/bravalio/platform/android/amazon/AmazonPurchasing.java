/*
 * Runs Amazon in-app purchases. A server order is created first, then the Amazon purchase starts
 * for the returned SKU, and each successful receipt is stored in a local order table and reported
 * to Amazon as fulfilled. initAmazonPay must run before amazonPay or amazonPayResume, since it
 * registers the listener that receives every result. The static fields carry the current order
 * number and a purchase flag from amazonPay to that listener. An order's status moves from 2 when
 * the purchase succeeds to 3 once completeAmazonOrder marks it fulfilled.
 */
package com.bravalio.platform.android.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.model.AmazonOrder;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.List;

import org.json.JSONObject;

public class AmazonPurchasing {
    /**
     * Set to true by amazonPay just before it starts a purchase; while it is true, purchase update
     * results are not processed.
     */
    public static boolean isPurchase = false;

    /**
     * Order number from the server's order response, saved later with the receipt from the next
     * successful purchase response.
     */
    public static String amazonOrderSn = "";

    /**
     * Registers the listener with Constant.activity; only the purchase and purchase update
     * callbacks do more than log.
     */
    public static void initAmazonPay()
    {
        PurchasingService.registerListener(Constant.activity, new PurchasingListener() {
            @Override
            public void onUserDataResponse(UserDataResponse userDataResponse) {
                XinydUtils.logE("====onUserDataResponse====");
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
                XinydUtils.logE("====onPurchaseUpdatesResponse====");

                PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
                switch (status){
                    case SUCCESSFUL:
                        // Skipped while isPurchase is true, so updates are not processed once
                        // amazonPay has started a purchase.
                        if(!isPurchase){
                            XinydUtils.logE("onPurchaseUpdatesResponse successful");

                            UserData userData = purchaseUpdatesResponse.getUserData();
                            String amazonUserID = userData.getUserId();
                            String amazonUserMarketPlace = userData.getMarketplace();

                            XinydUtils.logE("onPurchaseResponse amazonUserID: " + amazonUserID);
                            XinydUtils.logE("onPurchaseResponse amazonUserMarketPlace: " + amazonUserMarketPlace);

                            List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                            // Each receipt is matched to its local record by receipt ID.
                            for (Receipt receipt:receipts) {

                                String receiptId = receipt.getReceiptId();

                                XinydUtils.logE("onPurchaseResponse receipt: " + receipt.toString());

                                AmazonOrder order = AmazonOrderDBManager.getOrder(Constant.activity,receiptId);
                                // A status below 3 means the order was stored but not yet marked
                                // fulfilled, so completion is run again for it; receipts with no
                                // local record are skipped.
                                if(order != null && order.getStatus() < 3){
                                    completeAmazonOrder(order,receipt.toString(),order.getOrder_sn(),receiptId,amazonUserID,amazonUserMarketPlace);
                                }
                            }
                        }
                        break;
                    default:
                        XinydUtils.logE("onPurchaseUpdatesResponse failed");
                        break;
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                XinydUtils.logE("====onPurchaseResponse====");
                PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
                switch (status){
                    case SUCCESSFUL:
                        XinydUtils.logE("onPurchaseUpdatesResponse successful");

                        UserData userData = purchaseResponse.getUserData();
                        String amazonUserID = userData.getUserId();
                        String amazonUserMarketPlace = userData.getMarketplace();

                        XinydUtils.logE("onPurchaseResponse amazonUserID: " + amazonUserID);
                        XinydUtils.logE("onPurchaseResponse amazonUserMarketPlace: " + amazonUserMarketPlace);

                        Receipt receipt = purchaseResponse.getReceipt();
                        String receiptId = receipt.getReceiptId();

                        XinydUtils.logE("onPurchaseResponse receipt: " + receipt.toString());

                        // The new record starts at status 2 and takes amazonOrderSn from the last
                        // amazonPay call, which links the receipt to the server order; it is
                        // inserted before completion so that the update path can find it again if
                        // completion fails.
                        AmazonOrder order = new AmazonOrder(receiptId,amazonUserID,amazonUserMarketPlace,2,amazonOrderSn);
                        AmazonOrderDBManager.insertOrder(Constant.activity, order);
                        completeAmazonOrder(order, receipt.toString(), amazonOrderSn, receiptId, amazonUserID, amazonUserMarketPlace);
                        break;
                    default:
                        XinydUtils.logE("onPurchaseUpdatesResponse failed");
                        break;
                }
            }

            @Override
            public void onProductDataResponse(ProductDataResponse productDataResponse) {
                XinydUtils.logE("====ProductDataResponse====");
            }
        });
    }

    /**
     * Asks the server to create an order for this server and gift bag. On error_code 0 it saves
     * order_sn and starts the Amazon purchase for third_product_id; otherwise it shows error_msg,
     * or a default failure message.
     */
    public static void amazonPay(String serverId, String giftbagId){
        XinydUtils.initialUniqueOrder("amazon", serverId, giftbagId, new XinydUtils.OnInitialUniqueOrderListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing error_code reads as -1 and counts as a failure.
                    int errorFlag = jsonObject.optInt("error_code", -1);
                    if(errorFlag == 0){
                        JSONObject dataObj = jsonObject.getJSONObject("data");
                        String sku = dataObj.optString("third_product_id", "");
                        amazonOrderSn = dataObj.optString("order_sn", "");
                        isPurchase = true;
                        PurchasingService.purchase(sku);
                    }else{
                        XinydToastUtil.showMessage(Constant.activity, jsonObject.optString("error_msg", XinydUtils.getWords("getpaymentFailed")));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("getpaymentFailed"));
                }
            }

            @Override
            public void onFailed(String errorMsg) {
                XinydToastUtil.showMessage(Constant.activity, errorMsg);
            }
        });
    }

    /**
     * Requests user data and the purchase updates since the last such request (false asks for
     * changes only, not the full history); the results arrive in the registered listener.
     */
    public static void amazonPayResume(){
        XinydUtils.logE("onResume: call getUserData");
        PurchasingService.getUserData();
        XinydUtils.logE("onResume: getPurchaseUpdates");
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * On a new thread, sets the order to status 3, saves it, then tells Amazon the receipt is
     * fulfilled; puchaseToken receives the receipt ID. A null order does nothing, and exceptions
     * are only printed.
     */
    public static void completeAmazonOrder(final AmazonOrder order,final String purchase,final String orderSn,
                                     final String puchaseToken,final String amazonUserID,final String amazonMarketPlace) {
        Thread notifyOrder = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (order != null) {
                        order.setStatus(3);
                        AmazonOrderDBManager.updateOrder(Constant.activity, order);
                        PurchasingService.notifyFulfillment(puchaseToken,FulfillmentResult.FULFILLED);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        notifyOrder.start();
    }

}
