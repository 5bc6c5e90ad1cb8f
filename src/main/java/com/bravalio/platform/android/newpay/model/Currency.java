/*
 * Pairs a currency id with a count, both fixed at construction; the count is a long, so values
 * past the int range fit.
 */
package com.bravalio.platform.android.newpay.model;

/**
 * An amount of one virtual currency.
 */
public class Currency {
    private final String currencyId;
    private final long currencyCount;

    public Currency(String currencyId, long currencyCount) {
        this.currencyId = currencyId;
        this.currencyCount = currencyCount;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public long getCurrencyCount() {
        return currencyCount;
    }
}
