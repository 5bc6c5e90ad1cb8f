/*
 * Reads and writes Amazon receipts in the amazon_order table of the shared OrderDBHelper database,
 * one row per receipt_id. Each method is synchronized on this class, so their calls run one at a
 * time.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravalio.platform.android.model.AmazonOrder;

public class AmazonOrderDBManager {
    /**
     * The order of that receipt; null when there is none.
     */
    public static synchronized AmazonOrder getOrder(Context context, String receiptId) {
        SQLiteDatabase db = OrderDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT receipt_id, user_id, marketplace, status, order_sn FROM amazon_order WHERE receipt_id = ?",
                new String[]{receiptId})) {
            // No row for the receipt gives null; receipt_id is the primary key, so at most one row
            // can match.
            if (!c.moveToFirst()) {
                return null;
            }
            // Values go to AmazonOrder in the SELECT's column order: receipt, user, marketplace,
            // status, order_sn.
            return new AmazonOrder(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4));
        }
    }

    public static synchronized void insertOrder(Context context, AmazonOrder order) {
        SQLiteDatabase db = OrderDBHelper.getInstance(context).getWritableDatabase();
        // receipt_id is the primary key, so inserting a receipt that is already stored throws an
        // SQLException; updateOrder handles a known receipt.
        db.execSQL("INSERT INTO amazon_order (receipt_id, user_id, marketplace, status, order_sn) VALUES (?, ?, ?, ?, ?)",
                new Object[]{order.getReceiptId(), order.getUserId(), order.getMarketplace(), order.getStatus(), order.getOrder_sn()});
    }

    public static synchronized void updateOrder(Context context, AmazonOrder order) {
        SQLiteDatabase db = OrderDBHelper.getInstance(context).getWritableDatabase();
        // Matches by receipt_id and rewrites every other column; an unknown receipt updates no row
        // and reports nothing.
        db.execSQL("UPDATE amazon_order SET user_id = ?, marketplace = ?, status = ?, order_sn = ? WHERE receipt_id = ?",
                new Object[]{order.getUserId(), order.getMarketplace(), order.getStatus(), order.getOrder_sn(), order.getReceiptId()});
    }
}
