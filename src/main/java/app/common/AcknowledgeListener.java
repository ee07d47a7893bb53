package app.common;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import app.billing.BillingManager;

/**
 * Acknowledgement answer for a purchase found by the purchases query (kind 22): a failure is reported; the
 * purchase is acknowledged again on the next query.
 */
public final class AcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final int kind;

    public AcknowledgeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            BillingManager.reportError("Acknowledge " + result.getDebugMessage());
        }
    }
}
