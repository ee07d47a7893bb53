/*
 * Processes purchase lists from the billing library and feeds the results into BillingManager's
 * static state. Each run builds a fresh job through create and calls invokeSuspend directly from
 * invoke. Nothing suspends, so a run is one synchronous pass. Kind 0 clears BillingManager.paused.
 * It then either reports a failed query and forces pro off, or acknowledges unacknowledged
 * purchases, syncs pro state and forwards the list to notifySkuDetails. Kind 1 connects with a
 * PurchaseQueryTask for the entries left pending, or for an empty list when none were given. A
 * non-empty input whose entries were all removed triggers no connect.
 */
package app.billing;


import app.common.AcknowledgeListener;
import app.common.PurchaseAcknowledgeListener;
import app.common.ValueAction;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine job with two modes. Kind 0 processes a query-purchases result and syncs pro state.
 * Kind 1 acknowledges pending purchases, then hands the remaining list on. Each constructor fixes
 * kind, and create keeps it.
 */
public final class PurchaseRestoreJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    /**
     * Only kind 0 reads it. Its response code decides between the error path and processing the
     * list.
     */
    public final BillingResult billingResult;
    /**
     * Holds Purchase objects. Kind 0 requires it non-null when the response code is 0, while kind
     * 1 treats null as empty.
     */
    public final List purchases;

    public PurchaseRestoreJob(BillingResult billingResult, List list, Continuation continuation) {
        super(2, continuation);
        this.kind = 0;
        this.billingResult = billingResult;
        this.purchases = list;
    }

    @Override
    public final Continuation create(Object receiver, Continuation continuation) {
        // Argument order picks the constructor and so restores the kind: (result, list) gives 0
        // and (list, result) gives 1.
        switch (kind) {
            case 0:
                return new PurchaseRestoreJob(billingResult, purchases, continuation);
            default:
                return new PurchaseRestoreJob(purchases, billingResult, continuation);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        int i = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        switch (i) {
            case 0:
                PurchaseRestoreJob queryJob = (PurchaseRestoreJob) create(coroutineScope, continuation);
                Unit unit = Unit.INSTANCE;
                queryJob.invokeSuspend(unit);
                return unit;
            default:
                PurchaseRestoreJob acknowledgeJob = (PurchaseRestoreJob) create(coroutineScope, continuation);
                Unit unit2 = Unit.INSTANCE;
                acknowledgeJob.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.kind;
        List list = this.purchases;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0: {
                ResultKt.throwOnFailure(obj);
                BillingClient billingClient = BillingManager.billingClient;
                boolean isPro = false;
                // Cleared before the response check, so both the error and success paths leave
                // billing unpaused.
                BillingManager.paused = false;
                BillingResult result = this.billingResult;
                // Response code 0 is BillingResponseCode.OK. Any other code reports the debug
                // message and syncs pro as off.
                if (result.getResponseCode() != 0) {
                    BillingClient billingClient2 = BillingManager.billingClient;
                    BillingManager.reportError("Query purchases " + result.getDebugMessage());
                    BillingManager.syncProState(false);
                    return unit;
                }

                // An empty list skips the loop, so pro is synced as false.
                if (!list.isEmpty()) {
                    Iterator iterator = list.iterator();
                    isPro = false;
                    while (iterator.hasNext()) {
                        Purchase purchase = (Purchase) iterator.next();
                        List products = purchase.getProducts();
                        isPro = products.contains("pro") && purchase.getPurchaseState() != Purchase.PurchaseState.PENDING
                                && purchase.isAcknowledged();
                        // An entry sent for acknowledgement here leaves isPro false for that
                        // entry, since the check above requires isAcknowledged.
                        if (!purchase.isAcknowledged() && billingClient != null) {
                            String token = purchase.getPurchaseToken();
                            // A null token throws IllegalArgumentException out of the job, before
                            // syncProState runs.
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                            billingClient.acknowledgePurchase(params, new AcknowledgeListener(22));
                        }
                    }
                }
                BillingClient billingClient3 = BillingManager.billingClient;
                BillingManager.syncProState(isPro);
                BillingManager.notifySkuDetails(list);
                return unit;
            }
            default: {
                ResultKt.throwOnFailure(obj);
                if (list != null && !list.isEmpty()) {
                    // Works on a copy, so entries can be removed while the original list is
                    // iterated.
                    ArrayList pending = new ArrayList<Object>(list);
                    for (Purchase purchase : (List<Purchase>) list) {
                        // Each unacknowledged purchase is removed from pending (removeAll),
                        // then acknowledged if a client exists.
                        if (!purchase.isAcknowledged()) {
                            CollectionsKt.removeAll(pending, (kotlin.jvm.functions.Function1) new ValueAction(5, purchase));
                            BillingClient billingClient = BillingManager.billingClient;
                            if (billingClient != null) {
                                String token = purchase.getPurchaseToken();
                                if (token != null) {
                                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build();
                                    billingClient.acknowledgePurchase(params, new PurchaseAcknowledgeListener(13, purchase));
                                } else {
                                    throw new IllegalArgumentException("Purchase token must be set");
                                }
                            }
                        }
                    }
                    // Example: three purchases with one unacknowledged leave two in pending, and
                    // those two are handed on. If every entry was removed, nothing is handed on.
                    if (!pending.isEmpty()) {
                        ValueAction action = new ValueAction(4, pending);
                        BillingManager.connect(new PurchaseQueryTask(8, action));
                    }
                    return unit;
                }

                // Null or empty input still connects with an empty list, so the follow-up query
                // runs in that case.
                BillingClient billingClient2 = BillingManager.billingClient;
                ValueAction emptyAction = new ValueAction(4, CollectionsKt.emptyList());
                BillingManager.connect(new PurchaseQueryTask(8, emptyAction));
                return unit;
            }
        }
    }

    /**
     * The list-first argument order selects kind 1.
     */
    public PurchaseRestoreJob(List list, BillingResult billingResult, Continuation continuation) {
        super(2, continuation);
        this.kind = 1;
        this.purchases = list;
        this.billingResult = billingResult;
    }
}
