package app.tasks;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.pelderex.vespadiag.ui.ActMain;

import java.util.Collections;

import app.billing.BillingManager;
import app.billing.BillingTask;
import kotlin.jvm.internal.Ref;

/**
 * Billing work of kind 1: opens the store's purchase screen for the product. The purchase itself arrives
 * through the client's purchases listener; a flow that cannot open ends the waiting purchase flow.
 */
public final class PurchaseTask implements BillingTask {
    public final Ref.ObjectRef holder;
    public final ActMain actMain;
    public final ProductDetails product;
    public final int kind;

    public PurchaseTask(Ref.ObjectRef holder, ActMain actMain, ProductDetails product, int kind) {
        this.holder = holder;
        this.actMain = actMain;
        this.product = product;
        this.kind = kind;
    }

    @Override
    public void run(BillingClient client) {
        if (client == null) {
            BillingManager.completePurchases(product.getProductId(), BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
                .build();
        BillingResult result = client.launchBillingFlow(actMain, params);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            BillingManager.reportError("Purchase " + result.getDebugMessage());
            BillingManager.completePurchases(product.getProductId(), result.getResponseCode());
        }
    }
}
