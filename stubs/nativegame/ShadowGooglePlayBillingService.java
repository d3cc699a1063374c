/*
 * Stand-in for the native game's side of GooglePlayBillingService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these bodies in place of the named class's methods, so each call only reaches
 * NativeGame.record.
 */
@Implements(className = "com.gallador.cocoskit.services.billing.GooglePlayBillingService")
public class ShadowGooglePlayBillingService {
    @Implementation
    protected static void populateProduct(String productId, String formattedPrice, String productDescription, float productPrice, String productCurrency) {
        NativeGame.record("GooglePlayBillingService", "populateProduct", productId, formattedPrice, productDescription, productPrice, productCurrency);
    }

    @Implementation
    protected static void productInfoRequestComplete() {
        NativeGame.record("GooglePlayBillingService", "productInfoRequestComplete");
    }

    @Implementation
    protected static void reportPurchaseState(int state, String productId, String transactionId, String receipt, String signature) {
        NativeGame.record("GooglePlayBillingService", "reportPurchaseState", state, productId, transactionId, receipt, signature);
    }
}
