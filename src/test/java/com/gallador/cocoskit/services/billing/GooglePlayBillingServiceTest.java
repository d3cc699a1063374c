/*
 * Runs GooglePlayBillingService from a launched game against a local BillingClient whose owned
 * list holds the purchases the store counts as paid. The service keeps static state: the client,
 * its connected flag, the product-to-consumable map, SKU details and finalised orders. Each test
 * therefore resets all of it, and the owned list, before launching. Results reach the game as
 * populateProduct, productInfoRequestComplete and reportPurchaseState calls, and reports() turns
 * the last into "outcome sku order" strings after checking each receipt and signature against the
 * order. Store answers arrive on the UI thread and are passed on to the GL thread, hence the
 * double settle().
 */
package com.gallador.cocoskit.services.billing;

import static com.gallador.cocoskit.services.billing.GooglePlayBillingService.*;
import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.gallador.match3pirates.Match3PiratesActivity;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.Game;

/** Billing from the launched game against the local store, which owns nothing and takes no payment. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingServiceTest {
    private ActivityController<Match3PiratesActivity> game;

    @Before
    public void launch() {
        // These statics outlive a test, so they are cleared before the launch connects again.
        mBillingClient = null;
        mBillingClientConnected = false;
        productIdToConsumable.clear();
        productIdToSkuDetails.clear();
        finalisedOrders.clear();
        BillingClient.owned.clear();
        game = Game.launch();
        // Settles so that the store connection started at launch is ready when the tests begin.
        Game.settle();
    }

    /** The store answers on the UI thread, which the service passes on to the GL thread. */
    private static void settle() {
        Game.settle();
        Game.settle();
    }

    /** Asks for the products gems_small and gems_medium (consumable) and no_ads (not). */
    private static void askProductInfo() {
        productInfoRequest(new String[] {"gems_small", "no_ads", "gems_medium"}, new boolean[] {true, false, true});
        settle();
    }

    /** Play's part, done by the test: a paid purchase, which the store then owns. */
    private static Purchase own(String sku, String orderId) throws Exception {
        // Builds purchase JSON with orderId, productId, token-<order> and the PURCHASED state,
        // signed as signed-<order>, the shape that reports() checks.
        Purchase purchase = new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-" + orderId + "\",\"purchaseState\":"
                + Purchase.PurchaseState.PURCHASED + "}", "signed-" + orderId);
        BillingClient.owned.add(purchase);
        return purchase;
    }

    /** reportPurchaseState calls as "state sku order", with the receipt and signature checked. */
    private static List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.callsTo("reportPurchaseState")) {
            Object[] a = call.args;
            // Reports with no order id, such as cancelled or failed ones, have no signature to
            // check.
            if (!a[2].equals(""))
                assertEquals("signed-" + a[2], a[4]);
            assertTrue(a[3].equals("") || ((String) a[3]).contains("\"orderId\":\"" + a[2] + "\""));
            // Trimming drops the trailing spaces of reports that have no sku or order, leaving
            // just the outcome number.
            reports.add((a[0] + " " + a[1] + " " + a[2]).trim());
        }
        return reports;
    }

    @Test
    public void connectsAtLaunchAndReportsKnownProducts() {
        assertTrue(mBillingClient.isReady());
        assertTrue(canMakePurchases());

        // not_for_sale gets no populateProduct call, and productInfoRequestComplete follows the
        // products that are known.
        productInfoRequest(new String[] {"gems_small", "not_for_sale", "no_ads"}, new boolean[] {true, true, false});
        settle();

        List<String> seen = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls)
            if (call.className.equals("GooglePlayBillingService")) {
                assertEquals("GLThread", call.thread);
                seen.add(call.method + Arrays.toString(call.args));
            }
        // The arguments are the ones the local store gives each product, in the order the service
        // passes them on.
        assertEquals(Arrays.asList("populateProduct[gems_small, €0.99, gems_small, 0.99, EUR]",
                "populateProduct[no_ads, €3.99, no_ads, 3.99, EUR]", "productInfoRequestComplete[]"), seen);
    }

    @Test
    public void purchaseIsCancelledUnpaidOrRestoredWhenOwned() throws Exception {
        askProductInfo();
        // The store owns no gems_small, so that unpaid purchase comes back as cancelled; no_ads is
        // already owned and is reported as restored with its order, and the store still owns only
        // that one purchase.
        makePurchase("gems_small");
        settle();
        own("no_ads", "GPA.1");
        makePurchase("no_ads");
        settle();
        assertEquals(Arrays.asList(PURCHASE_OUTCOME_CANCELLED + "", PURCHASE_OUTCOME_RESTORED + " no_ads GPA.1"), reports());
        assertEquals(1, BillingClient.owned.size());
    }

    @Test
    public void purchaseFailsBeforeProductInfoAndWhileBillingIsNotReady() {
        // The first purchase comes before any product info and the second while disconnected; both
        // report FAILED at once, without settling.
        makePurchase("gems_small");
        askProductInfo();
        mBillingClient.serviceDisconnected();
        assertFalse(canMakePurchases());
        makePurchase("gems_small");
        // A product info request made while disconnected adds nothing and sends no completion, so
        // only the earlier request's completion is counted.
        productInfoRequest(new String[] {"gems_large"}, new boolean[] {true});
        assertEquals(Arrays.asList(PURCHASE_OUTCOME_FAILED + "", PURCHASE_OUTCOME_FAILED + ""), reports());

        settle(); // canMakePurchases reconnected
        assertTrue(canMakePurchases());
        assertFalse(productIdToConsumable.containsKey("gems_large"));
        assertEquals(1, NativeGame.callsTo("productInfoRequestComplete").size());
    }

    @Test
    public void paidPurchaseSucceedsAndFinaliseConsumesOrAcknowledges() throws Exception {
        askProductInfo();
        List<Purchase> paid = Arrays.asList(own("gems_small", "GPA.1"), own("no_ads", "GPA.2"));
        // Feeds the store's purchase callback directly, as the store would after a paid flow.
        mBillingClient.listener.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), paid);
        settle();
        assertEquals(Arrays.asList(PURCHASE_OUTCOME_SUCCESS + " gems_small GPA.1", PURCHASE_OUTCOME_SUCCESS + " no_ads GPA.2"), reports());

        // Finalising a known order returns true, and an unknown order returns false; after
        // settling, the consumable has been consumed and removed from owned, while the
        // non-consumable is acknowledged and kept.
        assertTrue(finalisePurchase("GPA.1"));
        assertTrue(finalisePurchase("GPA.2"));
        assertFalse(finalisePurchase("GPA.3"));
        settle();
        assertEquals(1, BillingClient.owned.size());
        assertEquals("no_ads", BillingClient.owned.get(0).getSku());
        assertTrue(BillingClient.owned.get(0).isAcknowledged());
    }

    @Test
    public void incompleteConsumablesAreReportedUntilFinalisedAndTheRestRestored() throws Exception {
        askProductInfo();
        own("gems_small", "GPA.1");
        own("gems_medium", "GPA.2");
        own("no_ads", "GPA.3");
        own("gems_large", "GPA.4"); // never asked about, so not consumable
        // Owned consumables count as incomplete; processing reports them as SUCCESS, and restoring
        // reports the rest as RESTORED, including gems_large.
        assertTrue(hasIncompletePurchases());
        processIncompletePurchases();
        restorePurchases();
        assertEquals(Arrays.asList(PURCHASE_OUTCOME_SUCCESS + " gems_small GPA.1", PURCHASE_OUTCOME_SUCCESS + " gems_medium GPA.2",
                PURCHASE_OUTCOME_RESTORED + " no_ads GPA.3", PURCHASE_OUTCOME_RESTORED + " gems_large GPA.4"), reports());

        // Finalised but not yet consumed: consumed again rather than reported.
        NativeGame.calls.clear();
        // GPA.1, finalised but not yet consumed, is skipped by the next processing, which reports
        // only GPA.2; once GPA.2 is finalised too, nothing counts as incomplete.
        finalisePurchase("GPA.1");
        processIncompletePurchases();
        finalisePurchase("GPA.2");
        assertFalse(hasIncompletePurchases());
        settle();
        // After settling both consumptions are done, this processing reports nothing, and the
        // store keeps the two non-consumables.
        processIncompletePurchases();
        assertEquals(Arrays.asList(PURCHASE_OUTCOME_SUCCESS + " gems_medium GPA.2"), reports());
        assertEquals(2, BillingClient.owned.size());
    }

    @Test
    public void destroyEndsTheConnection() {
        BillingClient client = mBillingClient;
        // Destroying the activity ends the connection and clears the static client, after which a
        // purchase fails at once.
        game.pause().stop().destroy();
        assertFalse(client.isReady());
        assertNull(mBillingClient);
        assertFalse(canMakePurchases());
        makePurchase("gems_small");
        assertEquals(Arrays.asList(PURCHASE_OUTCOME_FAILED + ""), reports());
    }
}
