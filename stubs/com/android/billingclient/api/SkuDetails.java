/* Stand-in for Google Play Billing's details of a product, from the store's catalogue (see BillingClient). */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku, price, currency;
    private final long micros;

    SkuDetails(String sku, String price, long micros, String currency) {
        this.sku = sku;
        this.price = price;
        this.micros = micros;
        this.currency = currency;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return micros;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }
}
