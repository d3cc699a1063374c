/*
 * Connects the app's native code to the Google Play Billing Library for one-time in-app products.
 * onStart builds one shared static BillingClient and connects it. productInfoRequest records which
 * ids are consumable, caches their SkuDetails and sends prices to native code. makePurchase
 * launches the purchase flow from that cache, and results come back through onPurchasesUpdated and
 * reportPurchaseState. finalisePurchase then consumes or acknowledges the purchase, so
 * productInfoRequest must succeed before any purchase of that id can start.
 */
package com.gallador.cocoskit.services.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GooglePlayBillingService extends Service implements PurchasesUpdatedListener {    
    public static final String LOG_TAG = "GPBillingService_java";    
    
    /**
     * Called once per returned SkuDetails on the GL thread, followed by a single
     * productInfoRequestComplete call.
     */
    public static native void populateProduct(String productId, String formattedPrice, String productDescription, float productPrice, String productCurrency);    
    public static native void productInfoRequestComplete();
    
    /**
     * The state argument is one of the PURCHASE_OUTCOME constants below; the string fields are
     * empty when no purchase is attached.
     */
    public static native void reportPurchaseState(int state, String productId, String transactionId, String receipt, String signature);

    public static final int PURCHASE_OUTCOME_SUCCESS = 0;
    public static final int PURCHASE_OUTCOME_FAILED = 1;
    public static final int PURCHASE_OUTCOME_CANCELLED = 2;
    public static final int PURCHASE_OUTCOME_RESTORED = 3;
    
    /**
     * Created by the first onStart and set back to null by onDestroy; every static method reads it
     * directly.
     */
    static public BillingClient mBillingClient;
    /**
     * Set by the connection listener, so it can be true while isReady() is false; canMakePurchases
     * checks both.
     */
    static public boolean mBillingClientConnected;
    
    /**
     * Filled only by productInfoRequest; ids never registered there count as non-consumable in
     * isConsumable.
     */
    static public HashMap<String, Boolean> productIdToConsumable = new HashMap<>();
    /**
     * makePurchase fails at once for any id that has no entry here.
     */
    static public HashMap<String, SkuDetails> productIdToSkuDetails = new HashMap<>();
    
    /**
     * Grows with every finalisePurchase call and is never cleared, so one order id can appear more
     * than once.
     */
    static public ArrayList<String> finalisedOrders = new ArrayList<>();
    
    /**
     * Returns false when there is no client. When the connection flag is down it also returns
     * false, even if the reconnect it starts later succeeds, so the caller must retry.
     */
    static public boolean canMakePurchases() {
        if(mBillingClient != null) {
            if(!mBillingClientConnected) {
                startConnection();
                return false;
            }
            if(mBillingClient.isReady()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Requires mBillingClient to be non-null. The result always comes back true and ignores the
     * async response codes, so a failed consume or acknowledge goes unreported.
     */
    static public boolean finalisePurchase(Purchase purchase) {
        Log.d(LOG_TAG, "Finalising");
        // Recording the order first lets processIncompletePurchases and hasIncompletePurchases
        // retry a consume that has not completed, instead of reporting the purchase to native code
        // as new again.
        finalisedOrders.add(purchase.orderId);
        if(isConsumable(purchase.sku)) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build();
            mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // Consumption complete
                }
            });
        }
        else {
            // Purchases that the library already marks as acknowledged are skipped, so a repeat
            // finalise sends no second request.
            if(!purchase.alreadyAcknowledged) {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build();
                mBillingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Acknowledgement complete
                    }
                });
            }
        }
        
        return true;
    } 
    
    /**
     * Returns false when no owned purchase has this order id, which includes every case where
     * billing is not ready and getPurchases is empty.
     */
    static public boolean finalisePurchase(String orderId) {
        List<Purchase> purchases = getPurchases();
        for(Purchase purchase : purchases) {
            if(purchase.orderId.equals(orderId)) {
                return finalisePurchase(purchase);
            }
        }
        return false;
    }

    /**
     * A plain copy of the library purchase fields that native code needs, kept in this form so
     * later calls need no library object.
     */
    static class Purchase {
        public String sku;
        public String data;
        public String purchaseToken;
        public String orderId;
        public String dataSignature;
        public int state;
        public boolean alreadyAcknowledged;
        
        static public Purchase createPurchase(com.android.billingclient.api.Purchase purchase) {
            Purchase newPurchase = new Purchase();
            newPurchase.orderId = purchase.getOrderId();
            newPurchase.sku = purchase.getSku();
            newPurchase.purchaseToken = purchase.getPurchaseToken();
            newPurchase.data = purchase.getOriginalJson();
            newPurchase.dataSignature = purchase.getSignature();
            newPurchase.alreadyAcknowledged = purchase.isAcknowledged();
            // Maps PENDING to 2 and every other library state to 1, so a purchase with an
            // unspecified state also reads as 1.
            newPurchase.state = (purchase.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PENDING) ? 2 : 1;
            return newPurchase;
        }
    }    
    
    /**
     * Makes a synchronous query of owned INAPP purchases; an empty list means either no purchases
     * or billing is unavailable.
     */
    static public List<Purchase> getPurchases() {
        ArrayList<Purchase> purchases = new ArrayList<Purchase>();
        if(canMakePurchases()) {
            com.android.billingclient.api.Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<com.android.billingclient.api.Purchase> purchaseList = purchasesResult.getPurchasesList();
            for (com.android.billingclient.api.Purchase purchase : purchaseList) {
                purchases.add(Purchase.createPurchase(purchase));
            }
        }
        return purchases;
    }
    
    static public boolean isConsumable(String productId) {
        Boolean isConsumable = productIdToConsumable.get(productId);
        // The null check keeps an unknown id from failing on auto-unboxing and makes it count as
        // false.
        return isConsumable != null && isConsumable;
    }
    
    public static void reportPurchaseState(int state, Purchase purchase) {
        if (purchase != null) {
            reportPurchaseState(state, purchase.sku, purchase.orderId, purchase.data, purchase.dataSignature);
        } else {
            reportPurchaseState(state, "", "", "", "");
        }
    }

    /**
     * A success is not reported here; it arrives later through onPurchasesUpdated. The failures
     * are reported directly on the calling thread, without the GL-thread hop.
     */
    static public void makePurchase(final String productId) {
        if(!canMakePurchases()) {
            reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
            return;
        }
        else {
            if(!productIdToSkuDetails.containsKey(productId)) {
                reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
                return;
            }

            SkuDetails skuDetails = productIdToSkuDetails.get(productId);
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            // Uses ActivityLocator.activity as the activity that hosts the Play purchase sheet.
            BillingResult result = mBillingClient.launchBillingFlow(ActivityLocator.activity, params);
            
            final int respCode = result.getResponseCode();

            // An owned product is reported as restored through reportIAPAlreadyPurchased, not as
            // failed.
            if(respCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                reportIAPAlreadyPurchased(productId);
            }
            else if(respCode != BillingClient.BillingResponseCode.OK) {
                final int outcome = PURCHASE_OUTCOME_FAILED;
                reportPurchaseState(outcome, null);
            }
        }
    }    
    
    /**
     * Reports only the first owned purchase whose sku matches, and reports FAILED when none is
     * found.
     */
    static public void reportIAPAlreadyPurchased(final String sku) {
        List<Purchase> purchases = getPurchases();
        for(Purchase purchase : purchases) {
            if(purchase.sku.equals(sku)) {
                reportPurchaseState(PURCHASE_OUTCOME_RESTORED, purchase);
                return;
            }
        }
        reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);
    }

    /**
     * Handles only consumables. An order that is owned but already finalised is consumed again,
     * while one never finalised is reported as a SUCCESS so native code can deliver it.
     * Non-consumables are left to restorePurchases.
     */
    static public void processIncompletePurchases() {
        List<Purchase> purchases = getPurchases();
        for(Purchase purchase : purchases) {
            if (isConsumable(purchase.sku)) {
                if(finalisedOrders.contains(purchase.orderId)) {
                    // Already finalised but not yet consumed, so consume it now
                    finalisePurchase(purchase);
                }
                else {
                    reportPurchaseState(PURCHASE_OUTCOME_SUCCESS, purchase);
                }
            }
        }
    }
    
    /**
     * Reports each owned non-consumable as RESTORED, one call per purchase; when nothing
     * qualifies, nothing at all is reported.
     */
    static public void restorePurchases() {
        List<Purchase> purchases = getPurchases();
        for(Purchase purchase : purchases) {
            if(!isConsumable(purchase.sku)) {
                reportPurchaseState(PURCHASE_OUTCOME_RESTORED, purchase);
            }
        }
    }
    
    /**
     * The two arrays are parallel, and consumables must be at least as long as productIds. No
     * completion callback is made when billing is not ready, when the response is not OK, or when
     * the list is null.
     */
    static public void productInfoRequest(final String[] productIds, boolean[] consumables) {
        if(!canMakePurchases()) {
            return;
        }
        
        for(int i = 0; i < productIds.length; i++) {
            // A repeated id keeps the consumable flag from its last position.
            productIdToConsumable.put(productIds[i], consumables[i]);
        }
        
        List<String> productIdList = Arrays.asList(productIds);
        ArrayList<String> productList = new ArrayList<String>(productIdList);
        mBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(productList).build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {

                final int responseCode = billingResult.getResponseCode();

                switch(responseCode) {
                    case BillingClient.BillingResponseCode.OK: {
                        if (skuDetailsList == null) {
                            return;
                        }

                        for (SkuDetails skuDetails : skuDetailsList) {
                            // The cache is filled inside the callback, before the GL runnable is
                            // posted, so later makePurchase calls can find these ids.
                            productIdToSkuDetails.put(skuDetails.getSku(), skuDetails);
                        }

                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String productId = skuDetails.getSku();
                                    String formattedPrice = skuDetails.getPrice();
                                    // The product id doubles as the description; the SkuDetails
                                    // description is not read.
                                    String productDescription = productId;
                                    String currencyCode = skuDetails.getPriceCurrencyCode();
                                    long micro = skuDetails.getPriceAmountMicros();
                                    // Converts micro-units to a float, so 990000 micros becomes
                                    // 0.99f; large prices can lose precision in the float.
                                    float realPriceFloat = micro / 1000000.0f;
                                    populateProduct(productId, formattedPrice, productDescription, realPriceFloat, currencyCode);
                                }

                                productInfoRequestComplete();
                            }
                        };
                        // The native callbacks run on the GL thread, not on the billing callback
                        // thread.
                        ThreadHelper.impl.callOnGLThread(r);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * After onDestroy has run this needs a client, because it calls mBillingClient directly.
     */
    static public void startConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The flag is set whatever the response code, so a failed setup still counts as
                // connected, and readiness is left to isReady().
                mBillingClientConnected = true;
                // The result of this query is discarded.
                mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            }
            @Override
            public void onBillingServiceDisconnected() {
                mBillingClientConnected = false;
                // The connection is restarted on the next request to
                // Google Play through canMakePurchases().
            }
        });
    }
    
    /**
     * Checks the same things as processIncompletePurchases but returns a flag in place of
     * reporting. It still finalises orders that are already finalised. With two owned consumables,
     * one finalised and one not, the first is consumed again and the result is true.
     */
    public static boolean hasIncompletePurchases(){
        boolean incompletePurchases = false;
        List<Purchase> purchases = getPurchases();
        for(Purchase purchase : purchases) {
            if(isConsumable(purchase.sku)) {
                if(finalisedOrders.contains(purchase.orderId)) {
                    // Already finalised but not yet consumed, so consume it now
                    finalisePurchase(purchase);
                }
                else {
                    incompletePurchases = true;
                }
            }
        }
        return incompletePurchases;        
    }
    
    @Override
    public void onStart() {
        // Only the first onStart builds the client; enablePendingPurchases lets pending purchases
        // reach onPurchasesUpdated, where they carry state 2.
        if(mBillingClient == null) {
            Activity applicationContext = ActivityLocator.activity;
            if (applicationContext == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            mBillingClient = BillingClient.newBuilder(applicationContext).enablePendingPurchases().setListener(this).build();
            startConnection();
        }
    }
    
    @Override
    public void onDestroy() {
        // Assumes onStart has created the client. Afterwards canMakePurchases returns false until
        // onStart runs again.
        mBillingClient.endConnection();
        mBillingClientConnected = false;
        mBillingClient = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
        // Converted on the callback thread so the runnable only handles plain Purchase copies.
        final List<Purchase> purchasesList = new ArrayList<Purchase>();
        final int responseCode = billingResult.getResponseCode();
        
        if (purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                purchasesList.add(Purchase.createPurchase(purchase));
            }
        }
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // An OK result reports SUCCESS for each purchase, pending ones included, and
                // reports nothing when the list is null or empty.
                if(responseCode == BillingClient.BillingResponseCode.OK) {
                    for(Purchase purchase : purchasesList) {
                        reportPurchaseState(PURCHASE_OUTCOME_SUCCESS, purchase);
                    }
                }
                else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    reportPurchaseState(PURCHASE_OUTCOME_CANCELLED, null);
                } else {
                    // Handle any other error codes.
                    reportPurchaseState(PURCHASE_OUTCOME_FAILED, null);             
                }
            }
        };
        ThreadHelper.impl.callOnGLThread(r);
    }

}
