/*
 * Runs purchases for the Amazon and ONE store paths through Xinyd.pay and checks the outcome in
 * three places: the receipts PurchasingService counts as fulfilled, the rows kept in the local
 * order database and the toasts shown. Before each test the app starts, a new device is set and
 * the user logs in. After each test both SDK classes are put back to not paying and the activity
 * is taken down, because their paying flags are static and would otherwise carry into later tests.
 * Unpaid paths therefore need no setup, while paid ones call setPaying(true) first.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Receipt;
import com.bravalio.platform.android.amazon.AmazonPurchasing;
import com.bravalio.platform.android.model.AmazonOrder;
import com.bravalio.platform.android.utility.AmazonOrderDBManager;
import com.bravalio.platform.android.utility.OneStorePurchase;
import com.bravalio.platform.android.utility.OrderDBHelper;
import com.onestore.iap.api.PurchaseClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StorePurchaseTest extends AppHarness {

    @Before
    public void startAndLogIn() {
        startApp();
        newDevice();
        login();
    }

    @After
    public void stopPayingAndClose() {
        // Static flags outlive the test instance, so they are reset here before the activity's
        // lifecycle is ended.
        PurchasingService.setPaying(false);
        PurchaseClient.setPaying(false);
        controller.pause().stop().destroy();
    }

    private void pay(String payType, String giftbagId) {
        // Every argument is fixed except the pay type, which picks the store, and the gift bag id,
        // so tests differ only in those two.
        Xinyd.pay(false, payType, "1", giftbagId, "Gems", "0.99", "USD", "0.99", true, false, "", "", 100, "MC");
    }

    private int rows(String table) {
        SQLiteDatabase db = OrderDBHelper.getInstance(activity).getReadableDatabase();
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check here.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The ONE store record of the order: {state, is_sandbox}, or null. */
    private int[] oneStoreRecord(String orderId) {
        SQLiteDatabase db = OrderDBHelper.getInstance(activity).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT state, is_sandbox FROM onestore_order WHERE order_id = ?", new String[]{orderId})) {
            // No matching row makes moveToFirst false and the result null; with several rows only
            // the first is read.
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    private void awaitToast(String text) {
        // Calling equals on the expected text keeps a null latest toast from throwing while the
        // poll waits.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void amazonUnpaidStoresNothing() throws Exception {
        // The test takes isPurchase turning true as the end of the purchase flow; the 200 ms sleep
        // lets any late database write or fulfilment land before the checks for none.
        AmazonPurchasing.isPurchase = false;
        int fulfilled = PurchasingService.fulfilled.size();
        pay("amazon", "101");
        await(() -> AmazonPurchasing.isPurchase);
        Thread.sleep(200);
        assertEquals(0, rows("amazon_order"));
        assertEquals(fulfilled, PurchasingService.fulfilled.size());
    }

    @Test
    public void amazonPaidIsStoredAndFulfilled() {
        PurchasingService.setPaying(true);
        int fulfilled = PurchasingService.fulfilled.size();
        pay("amazon", "101");
        // A paid purchase grants one receipt, so the wait ends once fulfilled has grown by one and
        // that receipt sits at the old size as index.
        await(() -> PurchasingService.fulfilled.size() == fulfilled + 1);
        Receipt receipt = PurchasingService.fulfilled.get(fulfilled);
        AmazonOrder order = AmazonOrderDBManager.getOrder(activity, receipt.getReceiptId());
        // The stored order must have reached status 3 and carry an order_sn that starts with
        // "ORD".
        assertEquals(3, order.getStatus());
        assertTrue(order.getOrder_sn().startsWith("ORD"));
    }

    @Test
    public void interruptedAmazonFulfilmentIsCompletedOnResume() throws Exception {
        AmazonPurchasing.isPurchase = false;
        // The unpaid purchase runs the Amazon flow once, so PurchasingService already has the
        // app's listener when receipts are replayed.
        pay("amazon", "101");
        await(() -> AmazonPurchasing.isPurchase);
        Thread.sleep(200);
        // As after a restart: a paid receipt whose order was stored but never fulfilled.
        AmazonPurchasing.isPurchase = false;
        Receipt receipt = PurchasingService.grantReceipt("gems_100");
        AmazonOrderDBManager.insertOrder(activity, new AmazonOrder(receipt.getReceiptId(), "amzn_user", "US", 2, "ORD-earlier"));
        // Resuming is expected to make the app ask for purchase updates; the replay hands over the
        // unfulfilled receipt, which must then be fulfilled and its stored status moved from 2 to
        // 3.
        controller.pause().resume();
        await(() -> PurchasingService.fulfilled.contains(receipt));
        await(() -> AmazonOrderDBManager.getOrder(activity, receipt.getReceiptId()).getStatus() == 3);
    }

    @Test
    public void refusedOrderCreationShowsTheError() {
        // Gift bag 999 is refused when the order is created, and the refusal text must reach a
        // toast.
        pay("amazon", "999");
        awaitToast("unknown giftbag or server");
    }

    @Test
    public void oneStoreUnpaidShowsItsError() {
        pay("onestore", "101");
        // The unpaid flow's error is an IapResult whose text is the description followed by its
        // code in brackets, here code 1, giving "The payment was not made (1)".
        awaitToast("The payment was not made (1)");
    }

    @Test
    public void oneStorePaidIsCompletedByThePlatform() {
        PurchaseClient.setPaying(true);
        pay("onestore", "102");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent paymentScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseClient.ACTION_PURCHASE, paymentScreen.getAction());
        // Answering the payment screen with RESULT_OK plays the store's reply, which is what hands
        // the purchase to the flow's listener.
        shadowOf(activity).receiveResult(paymentScreen, Activity.RESULT_OK, new Intent());
        String[] orderSn = new String[1];
        // orderSn is a one-slot array so the lambda can write to it; anyMatch stops at the first
        // true, so it ends up holding the order_sn of the matching paid ONE store order.
        await(() -> server.orders.values().stream().anyMatch(o -> {
            orderSn[0] = o.optString("order_sn");
            return o.optString("pay_type").equals("onestore") && o.optBoolean("paid") && oneStoreRecord(orderSn[0]) != null;
        }));
        // The completed record must hold state 2 and is_sandbox 1.
        assertEquals(2, oneStoreRecord(orderSn[0])[0]);
        assertEquals(1, oneStoreRecord(orderSn[0])[1]);
    }

    @Test
    public void refusedOneStoreCompletionRecordsState1() {
        // Completing an order the server does not know must show the support toast and still
        // record the order, with state 1.
        new OneStorePurchase(activity).completeOneStoreOrder("ORD-unknown", "purchase-1", "gems_100");
        awaitToast("The purchase could not be delivered, please contact support.");
        await(() -> oneStoreRecord("ORD-unknown") != null);
        assertEquals(1, oneStoreRecord("ORD-unknown")[0]);
    }
}
