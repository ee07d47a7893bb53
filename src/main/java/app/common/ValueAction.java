package app.common;

import com.android.billingclient.api.Purchase;
import com.pelderex.vespadiag.ui.ActMain;

import java.util.List;

import app.background.BackgroundCoroutine;
import app.billing.BannerAdManager;
import app.billing.BillingManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The app's one-argument callbacks, selected by kind: 3 pro-state observer of a banner (refresh or hide);
 * 4 completes the waiting purchase flows with a purchase list; 5 predicate "is this purchase";
 * 6 runs the billing work queued for the connection; 11 shows the outcome of a purchase flow.
 */
public final class ValueAction implements Function1<Object, Object> {
    public final int kind;
    public final Object payload;

    public ValueAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 3:
                ((BannerAdManager) payload).scheduleRefresh();
                return Unit.INSTANCE;
            case 4:
                BillingManager.notifySkuDetails((List<?>) payload);
                return Unit.INSTANCE;
            case 5:
                return value == payload;
            case 6:
                BillingManager.notifyReady();
                return Unit.INSTANCE;
            default: {
                ActMain actMain = (ActMain) payload;
                if (value instanceof Purchase) {
                    // Bought: a short "Done"; the pro state itself comes from the purchase query.
                    BillingManager.launchJob(new BackgroundCoroutine(actMain, null, 3));
                } else if (!(value instanceof Integer) || ((Integer) value != 1 && (Integer) value != 2)) {
                    // Failed (not closed by the user): the install / billing status dialog.
                    BillingManager.launchJob(new BackgroundCoroutine(actMain, null, 7));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
