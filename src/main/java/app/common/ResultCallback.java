package app.common;

import android.app.Dialog;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelderex.vespadiag.ui.ActMain;

import app.billing.BillingManager;
import app.billing.ClickHandler;
import app.billing.DialogCancelHandler;
import app.billing.SettingsClickListener;
import kotlin.jvm.internal.Ref;

/**
 * The end of one billing request, selected by kind. 1 (holder, action): a purchase flow ended; closes the
 * flow's dialog and passes the result (a Purchase, a response code or null) to the action. 2 (ActMain, holder):
 * the product details arrived; replaces the progress dialog by the offer.
 */
public final class ResultCallback {
    public final int kind;
    public final Object first;
    public final Object second;

    public ResultCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    private static void dismiss(Ref.ObjectRef holder) {
        Object dialog = holder.element;
        if (dialog instanceof Dialog && ((Dialog) dialog).isShowing()) {
            ((Dialog) dialog).dismiss();
        }
        holder.element = null;
    }

    public void complete(Object result) {
        switch (kind) {
            case 1: {
                dismiss((Ref.ObjectRef) first);
                ((ValueAction) second).invoke(result);
                return;
            }
            default: {
                ActMain actMain = (ActMain) first;
                Ref.ObjectRef holder = (Ref.ObjectRef) second;
                dismiss(holder);
                if (!(result instanceof ProductDetails)) {
                    // No offer to show: the waiting purchase flow ends as failed.
                    BillingManager.completePurchases("pro", 6);
                    return;
                }
                ProductDetails product = (ProductDetails) result;
                if (actMain.isFinishing()) {
                    BillingManager.completePurchases("pro", 2);
                    return;
                }
                String price = product.getOneTimePurchaseOfferDetails() == null ? ""
                        : product.getOneTimePurchaseOfferDetails().getFormattedPrice();
                String message = product.getDescription();
                if (price != null && price.length() != 0) {
                    message = message + "\n\n" + price;
                }
                holder.element = new MaterialAlertDialogBuilder(actMain)
                        .setTitle(product.getName())
                        .setMessage(message)
                        .setPositiveButton("Buy", new ClickHandler(holder, actMain, product))
                        .setNegativeButton("Cancel", new SettingsClickListener(0))
                        .setOnCancelListener(new DialogCancelHandler(0))
                        .show();
                return;
            }
        }
    }
}
