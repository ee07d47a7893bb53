package androidx.lifecycle;

import app.billing.AdLoadJob;
import app.billing.BannerAdManager;
import app.billing.BillingManager;

/**
 * The app's posted runnable (kind 14 = banner refresh): starts AdLoadJob kind 1 (ads SDK init, then the
 * banner load) for the manager.
 */
public final class g0_2 implements Runnable {
    public final int kind;
    public final Object target;

    public g0_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        BillingManager.launchJob(new AdLoadJob((BannerAdManager) target, null, 1));
    }
}
