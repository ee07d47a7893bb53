package app.billing;

import com.android.billingclient.api.BillingClient;

/**
 * Work handed to {@link BillingManager#connect}: it runs once the billing connection is up, with the
 * connected client, or with null when billing could not be set up.
 */
public interface BillingTask {
    void run(BillingClient client);
}
