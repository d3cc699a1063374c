/*
 * Stand-in for Google Play Billing's client: a local Play Store. It sells the products of the
 * catalogue that ships beside it (catalogue.csv: sku, price text, price in micros, currency) and
 * answers on the main thread, as the real client does. Nobody pays here: a purchase flow ends
 * unpaid (USER_CANCELED), or ITEM_ALREADY_OWNED for a product already owned. The store owns
 * nothing at first; `owned` is its record of owned purchases, which consume, acknowledge and
 * queryPurchases work on.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The store's record of owned purchases, kept across clients as a device keeps them. */
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    /** The listener the app gave, which the store tells of purchases. */
    public final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BillingClientStateListener stateListener;
    private volatile boolean ready, ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null)
                throw new IllegalArgumentException("a PurchasesUpdatedListener is required");
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        main.post(() -> {
            if (ended)
                return;
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** The outside world's part: the store's service goes away, as Play's may. */
    public void serviceDisconnected() {
        ready = false;
        stateListener.onBillingServiceDisconnected();
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        BillingResult result = answer(true);
        List<SkuDetails> found = null;
        if (ready) {
            found = new ArrayList<>();
            Map<String, SkuDetails> catalogue = catalogue();
            for (String sku : params.skus)
                if (SkuType.INAPP.equals(params.type) && catalogue.containsKey(sku))
                    found.add(catalogue.get(sku));
        }
        List<SkuDetails> answer = found;
        main.post(() -> listener.onSkuDetailsResponse(result, answer));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return answer(true);
        if (owned(params.skuDetails.getSku(), null) != null)
            return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        // The flow opens; no payment is ever made here, so it ends unpaid.
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (ready && SkuType.INAPP.equals(skuType))
            list.addAll(owned);
        return new Purchase.PurchasesResult(list);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        main.post(() -> {
            Purchase purchase = ready ? owned(null, params.purchaseToken) : null;
            if (purchase != null)
                owned.remove(purchase);
            listener.onConsumeResponse(answer(purchase != null), params.purchaseToken);
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        main.post(() -> {
            Purchase purchase = ready ? owned(null, params.purchaseToken) : null;
            if (purchase != null)
                owned.set(owned.indexOf(purchase), purchase.acknowledged());
            listener.onAcknowledgePurchaseResponse(answer(purchase != null));
        });
    }

    /** SERVICE_DISCONNECTED while not ready, else OK if found, else ITEM_NOT_OWNED. */
    private BillingResult answer(boolean found) {
        return new BillingResult(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }

    /** The owned purchase of this sku, or with this token. */
    private static Purchase owned(String sku, String token) {
        for (Purchase purchase : owned)
            if (purchase.getSku().equals(sku) || purchase.getPurchaseToken().equals(token))
                return purchase;
        return null;
    }

    /** The products on sale, read from catalogue.csv: sku, price text, micros, currency. */
    private static Map<String, SkuDetails> catalogue() {
        Map<String, SkuDetails> products = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(",");
                if (f.length == 4 && !line.startsWith("#"))
                    products.put(f[0].trim(), new SkuDetails(f[0].trim(), f[1].trim(), Long.parseLong(f[2].trim()), f[3].trim()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("the store's catalogue cannot be read", e);
        }
        return products;
    }
}
