package app.billing;

/**
 * The app's posted runnable (kind 14 = banner refresh): starts AdLoadJob kind 1 (ads SDK init, then the
 * banner load) for the manager.
 */
public final class BannerRefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public BannerRefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        BillingManager.launchJob(new AdLoadJob((BannerAdManager) target, null, 1));
    }
}
