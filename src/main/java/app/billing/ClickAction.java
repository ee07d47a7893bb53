/*
 * Dialog button handler that runs one of three actions chosen by kind. Kind 0 opens a web page for
 * the UpdateCheckObserver's tag in an external app. Kind 1 launches a RecoveryRoutine on a
 * BinFragment's lifecycle scope. Any other kind starts the pro purchase flow from ActMain: it
 * registers a result callback under the "pro" key, shows a blocking progress dialog, then connects
 * billing with a product-details task. One Ref holder shares that dialog with both callbacks.
 */
package app.billing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelderex.vespadiag.ui.ActMain;

import app.common.ProductDetailsTask;
import app.common.ResultCallback;
import app.common.ValueAction;
import app.util.AppHolder;
import app.ecu.BinFragment;
import app.ecu.RecoveryRoutine;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;

    public ClickAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                UpdateCheckObserver observer = (UpdateCheckObserver) payload;
                // The page path is the observer's tag between slashes.
                String url = "https://maker.example/" + observer.tag + "/";
                if (url == null || url.length() == 0) {
                    return;
                }

                // If no installed app handles the VIEW intent, ActivityNotFoundException is caught
                // and the click does nothing.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    // FLAG_ACTIVITY_NEW_TASK is required because startActivity runs on
                    // the application context rather than an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.android.browser.application_id", AppHolder.app.getPackageName());
                    AppHolder.app.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
                return;
            }
            case 1: {
                BinFragment binFragment = (BinFragment) payload;
                RecoveryRoutine recoveryRoutine = new RecoveryRoutine(binFragment);
                // lifecycleScope cancels the routine if the fragment is destroyed first.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(binFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, recoveryRoutine);
                return;
            }
            default: {
                ActMain actMain = (ActMain) payload;
                BillingClient billingClient = BillingManager.billingClient;
                ValueAction action = new ValueAction(11, actMain);
                // The holder starts empty. The shown dialog is put into it below, so callbacks
                // created now can reach it later.
                Ref.ObjectRef holder = new Ref.ObjectRef();
                ResultCallback callback = new ResultCallback(1, holder, action);
                // Registered before connecting, so the listener is already in place when a
                // purchase result arrives.
                BillingManager.purchaseListeners.add(new kotlin.Pair("pro", callback));
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(actMain);
                dialogBuilder.setMessage("Retrieving information");
                // Not cancelable, so back or an outside tap can't close it while details are
                // fetched.
                dialogBuilder.setCancelable(false);
                holder.element = dialogBuilder.show();
                ResultCallback callback2 = new ResultCallback(2, actMain, holder);
                // Connect comes last, once the holder already holds the dialog.
                BillingManager.connect(new ProductDetailsTask(3, actMain, callback2));
                return;
            }
        }
    }
}
