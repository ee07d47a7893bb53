package app.billing;

import app.ads.l1_2;

import androidx.lifecycle.q0_2;

import app.common.AcknowledgeListener;
import app.common.CallbackRunnable;
import app.common.ValueAction;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Coroutine job with two modes. Kind 0 processes a query-purchases result and syncs pro state.
 * Kind 1 acknowledges pending purchases, then hands the remaining list on. Each constructor fixes
 * kind, and g keeps it.
 */
public final class PurchaseRestoreJob extends h9.e_2 implements o9.c_2 {
    public final int kind;
    public final f3.e_2 billingResult;
    public final List purchases;

    public PurchaseRestoreJob(f3.e_2 billingResult, List list, f9.e_2 continuation) {
        super(2, continuation);
        this.kind = 0;
        this.billingResult = billingResult;
        this.purchases = list;
    }

    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object obj) {
        switch (kind) {
            case 0:
                return new PurchaseRestoreJob(billingResult, purchases, continuation);
            default:
                return new PurchaseRestoreJob(purchases, billingResult, continuation);
        }
    }

    @Override
    public final Object r(Object obj, Object obj2) {
        int i = this.kind;
        lc.r_2 coroutineScope = (lc.r_2) obj;
        f9.e_2 continuation = (f9.e_2) obj2;
        switch (i) {
            case 0:
                PurchaseRestoreJob queryJob = (PurchaseRestoreJob) g(continuation, coroutineScope);
                b9.r_2 unit = b9.r_2.a;
                queryJob.i(unit);
                return unit;
            default:
                PurchaseRestoreJob acknowledgeJob = (PurchaseRestoreJob) g(continuation, coroutineScope);
                b9.r_2 unit2 = b9.r_2.a;
                acknowledgeJob.i(unit2);
                return unit2;
        }
    }

    @Override
    public final Object i(Object obj) {
        int i = this.kind;
        List list = this.purchases;
        b9.r_2 unit = b9.r_2.a;
        switch (i) {
            case 0: {
                c5.b_2.F(obj);
                f3.b_2 billingClient = BillingManager.billingClient;
                boolean isPro = false;
                // Cleared before checking the result, so the error path also unpauses.
                BillingManager.paused = false;
                f3.e_2 result = this.billingResult;
                // A nonzero response code is reported and treated as not pro.
                if (result.a != 0) {
                    f3.b_2 billingClient2 = BillingManager.billingClient;
                    BillingManager.reportError("Query purchases " + result.c);
                    BillingManager.syncProState(false);
                    return unit;
                }

                if (!list.isEmpty()) {
                    Iterator iterator = list.iterator();
                    // isPro is overwritten on each pass, so only the last purchase decides. For
                    // example, ["pro", other] gives false.
                    isPro = false;
                    while (iterator.hasNext()) {
                        Purchase purchase = (Purchase) iterator.next();
                        ArrayList products = purchase.a();
                        JSONObject json = purchase.c;
                        // purchaseState 4 never counts. A missing acknowledged field counts as
                        // acknowledged.
                        isPro = products.contains("pro") && json.optInt("purchaseState", 1) != 4
                                && json.optBoolean("acknowledged", true);
                        // An unacknowledged purchase is acknowledged here but does not count as
                        // pro in this pass.
                        if (!json.optBoolean("acknowledged", true) && billingClient != null) {
                            String token = purchase.b();
                            if (token == null) {
                                // A missing token throws, skipping the remaining purchases and the
                                // state sync.
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            l1_2 params = new l1_2(7);
                            params.A = token;
                            billingClient.a(params, new AcknowledgeListener(22));
                        }
                    }
                }
                f3.b_2 billingClient3 = BillingManager.billingClient;
                BillingManager.syncProState(isPro);
                BillingManager.notifySkuDetails(list);
                return unit;
            }
            default: {
                c5.b_2.F(obj);
                // A null or empty list skips to the end and still runs the kind-4 action through
                // connect.
                if (list != null && !list.isEmpty()) {
                    ArrayList pending = new ArrayList<Object>(list);
                    for (Purchase purchase : (List<Purchase>) list) {
                        // Each unacknowledged purchase is applied to pending through c9.p_2.H0,
                        // then acknowledged if a client exists.
                        if (!purchase.c.optBoolean("acknowledged", true)) {
                            c9.p_2.H0(pending, new ValueAction(5, purchase));
                            f3.b_2 billingClient = BillingManager.billingClient;
                            if (billingClient != null) {
                                String token = purchase.b();
                                if (token != null) {
                                    l1_2 params = new l1_2(7);
                                    params.A = token;
                                    billingClient.a(params, new CallbackRunnable(13, purchase));
                                } else {
                                    throw new IllegalArgumentException("Purchase token must be set");
                                }
                            }
                        }
                    }
                    // connect runs only when something is left in pending.
                    if (!pending.isEmpty()) {
                        ValueAction action = new ValueAction(4, pending);
                        BillingManager.connect(new q0_2(8, action));
                    }
                    return unit;
                }

                f3.b_2 billingClient2 = BillingManager.billingClient;
                ValueAction emptyAction = new ValueAction(4, c9.v_2.z);
                BillingManager.connect(new q0_2(8, emptyAction));
                return unit;
            }
        }
    }

    public PurchaseRestoreJob(List list, f3.e_2 billingResult, f9.e_2 continuation) {
        super(2, continuation);
        this.kind = 1;
        this.purchases = list;
        this.billingResult = billingResult;
    }
}
