/*
 * Dialog button handler whose action is fixed by the constructor that built it. The product form
 * starts a billing connection with a PurchaseTask for the chosen product. The fragment form
 * launches a TaskContinuation with a Uri on the BinFragment's lifecycle scope. In both cases the
 * caller's Ref holder is passed on, so the started task shares it with the code that created the
 * handler.
 */
package app.billing;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwnerKt;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import app.ecu.BinFragment;
import app.tasks.PurchaseTask;
import app.tasks.TaskContinuation;
import com.pelderex.vespadiag.ui.ActMain;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object payload;
    /**
     * Mutable box supplied by the caller. This handler only forwards it.
     */
    public final Ref.ObjectRef resultHolder;

    public ClickHandler(Ref.ObjectRef holder, ActMain actMain, ProductDetails product) {
        kind = 0;
        resultHolder = holder;
        host = actMain;
        payload = product;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ActMain actMain = (ActMain) host;
                ProductDetails product = (ProductDetails) payload;
                BillingClient billingClient = BillingManager.billingClient;
                BillingManager.connect(new PurchaseTask(resultHolder, actMain, product, 1));
                return;
            default:
                BinFragment binFragment = (BinFragment) host;
                Uri uri = (Uri) payload;
                TaskContinuation taskContinuation = new TaskContinuation(binFragment, uri, resultHolder, 7);
                // Tied to the fragment's lifecycle scope, so it is cancelled if the fragment is
                // destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(binFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, taskContinuation);
                return;
        }
    }

    public ClickHandler(BinFragment binFragment, Uri uri, Ref.ObjectRef holder) {
        kind = 1;
        host = binFragment;
        payload = uri;
        resultHolder = holder;
    }
}
