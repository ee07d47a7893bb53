package app.common;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;

import app.billing.BillingManager;
import app.billing.BillingTask;

/**
 * Billing work of kind 3: asks the store for the "pro" product and hands the answer (ProductDetails, or null
 * when there is none) to the callback.
 */
public final class ProductDetailsTask implements BillingTask {
    public final int kind;
    public final Object host;
    public final ResultCallback callback;

    public ProductDetailsTask(int kind, Object host, ResultCallback callback) {
        this.kind = kind;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void run(BillingClient client) {
        if (client == null) {
            callback.complete(null);
            return;
        }
        try {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("pro")
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(product))
                    .build();
            BillingManager.skuDetailsListeners.add(callback);
            client.queryProductDetailsAsync(params, (result, list) -> {
                BillingManager.skuDetailsListeners.remove(callback);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
                    callback.complete(list.get(0));
                } else {
                    BillingManager.reportError("Product details " + result.getDebugMessage());
                    callback.complete(null);
                }
            });
        } catch (Throwable t) {
            BillingManager.skuDetailsListeners.remove(callback);
            BillingManager.launchJob(new AppActionCoroutine(t, callback, null, 5));
        }
    }
}
