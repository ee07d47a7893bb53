/*
 * Dialog cancel listener with two actions chosen by kind. Kind 0 calls
 * BillingManager.completePurchases for "pro" with code 2, and kind 1 disables the positive button
 * of the cancelled AlertDialog. Any other kind does nothing.
 */
package app.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

public final class DialogCancelHandler implements DialogInterface.OnCancelListener {
    public final int kind;

    public DialogCancelHandler(int kind) {
        this.kind = kind;
    }

    private final void ignoreDialog(DialogInterface dialog) {
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                BillingClient billingClient = BillingManager.billingClient;
                BillingManager.completePurchases("pro", 2);
                break;
            case 1:
                // The cast throws ClassCastException if the dialog is not an androidx AlertDialog.
                Dialog alertDialog = (AlertDialog) dialog;
                if (alertDialog != null) {
                    // button1 is the positive button. Removing its listener and hiding it (GONE)
                    // stops it being pressed later.
                    View positiveButton = alertDialog.findViewById(android.R.id.button1);
                    if (positiveButton != null) {
                        positiveButton.setOnClickListener(null);
                        positiveButton.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
