package com.bravalio.platform.android.newpay.model;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pay window's data: PurchaseRequest.initPayParams loads the methods and balances, Xinyd.pay
 * sets the amount of the giftbag on show.
 */
public class PurchaseConstant {
    public static ArrayList<PayMethod> defaultPayMethods = new ArrayList<PayMethod>();

    /**
     * Balances by payment unique id.
     */
    public static HashMap<String, VirtualBalance> allVirBalance = new HashMap<String, VirtualBalance>();
    public static int currencyAmount = 0;
}
