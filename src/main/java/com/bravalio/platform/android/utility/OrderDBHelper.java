/*
 * Creates and opens the single local SQLite file that holds the Amazon and OneStore order tables,
 * which the order managers reach through getInstance.
 */
package com.bravalio.platform.android.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's store orders: one database, a table per store, opened through the one helper of
 * the application.
 */
public class OrderDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "xinyd_orders.db";
    private static final int DB_VERSION = 1;
    private static OrderDBHelper instance;
    private final Context appContext;

    private OrderDBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    public static synchronized OrderDBHelper getInstance(Context context) {
        // The helper is built on the application context, not the caller's, so no Activity is
        // kept; it is rebuilt only if that context differs from the stored one.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new OrderDBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE amazon_order (receipt_id TEXT PRIMARY KEY, user_id TEXT, marketplace TEXT, status INTEGER, order_sn TEXT)");
        db.execSQL("CREATE TABLE onestore_order (order_id TEXT PRIMARY KEY, user_id TEXT, purchase_id TEXT, product_id TEXT, state INTEGER, is_sandbox INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
