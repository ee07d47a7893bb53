package app.billing;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.lifecycle.p0_2;

import app.ecu3.BinFragment;
import app.tasks.PurchaseTask;
import app.tasks.TaskContinuation;
import com.pelderex.vespadiag.ui.ActMain;
import lc.s_2;

/**
 * kind is fixed by the constructor: 0 for the ActMain purchase case, 1 for the BinFragment and Uri
 * case. host and payload types follow kind.
 */
public final class ClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object payload;
    public final p9.q_2 resultHolder;

    public ClickHandler(p9.q_2 holder, ActMain actMain, f3.g_2 product) {
        kind = 0;
        resultHolder = holder;
        host = actMain;
        payload = product;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                ActMain actMain = (ActMain) host;
                f3.g_2 product = (f3.g_2) payload;
                f3.b_2 billingClient = BillingManager.billingClient;
                // The purchase runs only after billing connects, through PurchaseTask.
                BillingManager.connect(new PurchaseTask(resultHolder, actMain, product, 1));
                return;
            default:
                BinFragment binFragment = (BinFragment) host;
                Uri uri = (Uri) payload;
                TaskContinuation taskContinuation = new TaskContinuation(binFragment, uri, resultHolder, null, 7);
                // The continuation is launched in a coroutine bound to binFragment.
                s_2.k(p0_2.e(binFragment), null, taskContinuation, 3);
                return;
        }
    }

    public ClickHandler(BinFragment binFragment, Uri uri, p9.q_2 holder) {
        kind = 1;
        host = binFragment;
        payload = uri;
        resultHolder = holder;
    }
}
