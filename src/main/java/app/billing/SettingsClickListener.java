/*
 * Dialog button handler whose effect is chosen by kind. Kind 0 finishes pending "pro" purchases
 * through BillingManager. Kinds 1 to 3, and any value above 5 or below 0, set one AppState shown
 * flag and save it. Kind 4 opens a store listing and kind 5 a help web page in an external app.
 */
package app.billing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;

import app.util.AppHolder;
import app.prefs.AppState;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public SettingsClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                BillingClient billingClient = BillingManager.billingClient;
                BillingManager.completePurchases("pro", 2);
                return;
            case 1:
                // AppState.save is called right after each flag change.
                AppState.shownSlowWrite = true;
                AppState.save();
                return;
            case 2:
                AppState.shownCSV = true;
                AppState.save();
                return;
            case 3:
                AppState.shownMinimal = true;
                AppState.save();
                return;
            case 4:
                // ActivityNotFoundException, for example when no app can open the link, is caught
                // and the click does nothing.
                try {
                    // The market: scheme opens a store details page. NEW_TASK is needed because
                    // the application context starts the activity.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.pelderex.vespasnoop"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.android.browser.application_id", AppHolder.app.getPackageName());
                    AppHolder.app.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    return;
                }
            case 5:
                try {
                    Uri uri = Uri.parse("https://maker.example/vespadiag/help");
                    Intent intent = new Intent("android.intent.action.VIEW", uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.android.browser.application_id", AppHolder.app.getPackageName());
                    AppHolder.app.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    return;
                }
            default:
                AppState.shownDisclaimer = true;
                AppState.save();
                return;
        }
    }
}
