// Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClient (not on Maven Central).
// There is no Play Store here: the client connects to an empty local store that holds no purchases, so every
// query answers "not bought" and a purchase flow cannot complete. Only a test may put purchases into the store,
// through the static test hook `testPurchases` (no app code touches it). Listeners are called on the main thread,
// as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Test hook only: the purchases the local store holds (empty = unpaid). */
    public static final List<Purchase> testPurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int state; // 0 disconnected, 1 connecting, 2 connected, 3 closed

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static List<Purchase> storePurchases() {
        synchronized (testPurchases) {
            return new ArrayList<>(testPurchases);
        }
    }

    public boolean isReady() {
        return state == 2;
    }

    /**
     * This stub always succeeds after one posted step and never calls
     * onBillingServiceDisconnected, whereas the library reports a failed or lost Play Store
     * connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        if (state == 2) {
            handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        if (state == 3) {
            handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance.")));
            return;
        }
        state = 1;
        handler.post(() -> {
            if (state == 1) {
                state = 2;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        state = 3;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (state != 2) {
            handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED,
                    "Service connection is disconnected."), new ArrayList<>()));
            return;
        }
        // A SUBS query answers no purchases whatever the hook holds, while the library returns the
        // subscriptions the user owns.
        List<Purchase> purchases = ProductType.INAPP.equals(params.getProductType()) ? storePurchases() : new ArrayList<>();
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (state != 2) {
            handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED,
                    "Service connection is disconnected."), new ArrayList<>()));
            return;
        }
        // This stub answers details for every queried id, with the id as name and title and an
        // empty description and price, while the library returns only products set up in the Play
        // Console, with their real text and price.
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            details.add(new ProductDetails(product.getProductId(), product.getProductType(), product.getProductId(),
                    "", ""));
        }
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * No store can take a payment here: the flow fails with BILLING_UNAVAILABLE, unless the test hook holds a
     * purchase of the product, which is then delivered as the flow's result.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (state != 2) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
        }
        List<Purchase> bought = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.getProductDetailsParamsList()) {
            for (Purchase purchase : storePurchases()) {
                if (purchase.getProducts().contains(p.getProductDetails().getProductId())) {
                    bought.add(purchase);
                }
            }
        }
        if (bought.isEmpty()) {
            return result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available on this device");
        }
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (state != 2) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (testPurchases) {
                for (int i = 0; i < testPurchases.size(); i++) {
                    Purchase purchase = testPurchases.get(i);
                    if (params.getPurchaseToken().equals(purchase.getPurchaseToken())) {
                        // The store records the acknowledgement: later queries answer the purchase acknowledged.
                        testPurchases.set(i, purchase.acknowledged());
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult r = result(code, "");
        handler.post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.oneTimeProducts) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(listener);
        }
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
