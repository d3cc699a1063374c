/*
 * Stand-in for Amplitude's Revenue (com.amplitude.api.Revenue): one revenue item. It is valid once
 * it has a price; the client logs it as a "revenue_amount" event whose properties are the event
 * properties plus $productId, $quantity, $price and $revenueType.
 */
package com.amplitude.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Revenue {
    private String productId;
    private int quantity = 1;
    private Double price;
    private String revenueType;
    private JSONObject eventProperties;

    public Revenue setProductId(String productId) { this.productId = productId; return this; }
    public Revenue setQuantity(int quantity) { this.quantity = quantity; return this; }
    public Revenue setPrice(double price) { this.price = price; return this; }
    public Revenue setRevenueType(String revenueType) { this.revenueType = revenueType; return this; }
    public Revenue setEventProperties(JSONObject eventProperties) { this.eventProperties = eventProperties; return this; }

    boolean isValidRevenue() {
        return price != null;
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = eventProperties == null ? new JSONObject() : new JSONObject(eventProperties.toString());
        json.put("$productId", productId);
        json.put("$quantity", quantity);
        json.put("$price", price);
        json.put("$revenueType", revenueType);
        return json;
    }
}
