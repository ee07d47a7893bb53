package app.common;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.billing.BillingManager;

/**
 * Acknowledgement answer for a new purchase (kind 13): once acknowledged, the purchase goes on to the state
 * query and its waiting flow (AppActionCoroutine 6); a failure ends the flow.
 */
public final class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final int kind;
    public final Purchase purchase;

    public PurchaseAcknowledgeListener(int kind, Purchase purchase) {
        this.kind = kind;
        this.purchase = purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            BillingManager.purchaseAcknowledged(result, purchase);
            return;
        }
        BillingManager.reportError("Acknowledge " + result.getDebugMessage());
        for (String sku : purchase.getProducts()) {
            BillingManager.completePurchases(sku, result.getResponseCode());
        }
    }
}
