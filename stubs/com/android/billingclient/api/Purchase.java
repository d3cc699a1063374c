/*
 * Stand-in for Google Play Billing's purchase: a receipt (JSON with orderId, productId,
 * purchaseToken, purchaseState and acknowledged) and its signature; each getter reads the receipt.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public final class Purchase {
    /**
     * Lacks UNSPECIFIED_STATE (0), which Play Billing's PurchaseState also defines.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String json, signature;
    private final JSONObject receipt;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.json = originalJson;
        this.signature = signature;
        this.receipt = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    public String getOrderId() {
        return receipt.optString("orderId");
    }

    public String getSku() {
        return receipt.optString("productId");
    }

    public String getPurchaseToken() {
        return receipt.optString("purchaseToken");
    }

    /**
     * Gives the receipt's purchaseState number as stored, or 0 when absent, so a receipt must hold
     * 1 or 2 to match these constants; Play Billing's Purchase instead maps the receipt's raw
     * value to a PurchaseState constant.
     */
    public int getPurchaseState() {
        return receipt.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return receipt.optBoolean("acknowledged");
    }

    /** The same purchase once acknowledged: its receipt says so. */
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(json).put("acknowledged", true).toString(), signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
