/*
 * Saves OneStore purchases into the onestore_order table of the shared OrderDBHelper database, one
 * row per order_id.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bravalio.platform.android.model.OneStoreOrder;

public class OneStoreOrderDBManager {
    /**
     * Inserts the order, or replaces the one with the same order id.
     */
    public static synchronized void updateOneStoreOrder(Context context, OneStoreOrder order) {
        SQLiteDatabase db = OrderDBHelper.getInstance(context).getWritableDatabase();
        // REPLACE deletes the row with the same order_id and inserts the new one, so every column
        // takes the order's values.
        db.execSQL("INSERT OR REPLACE INTO onestore_order (order_id, user_id, purchase_id, product_id, state, is_sandbox) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{order.getOrderId(), order.getUserId(), order.getPurchaseId(), order.getProductId(), order.getState(), order.getIsSandbox()});
    }
}
