package com.bravalio.platform.android.newpay.model;

import java.util.ArrayList;

/**
 * The user's balances at one pay method, a Currency each.
 */
public class VirtualBalance {
    private final ArrayList<Currency> currencyList;

    public VirtualBalance(ArrayList<Currency> currencyList) {
        this.currencyList = currencyList;
    }

    public ArrayList<Currency> getCurrencyList() {
        return currencyList;
    }
}
