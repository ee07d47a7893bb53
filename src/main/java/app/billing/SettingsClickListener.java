package app.billing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;

import app.util.AppHolder;
import app.prefs.AppState;

/**
 * Kind 0 ends the "pro" purchase flow. Kinds 1–3 and default set a dismissal flag and persist it.
 * Kind 4 opens a store listing and kind 5 the help page.
 */
public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public SettingsClickListener(int i) {
        kind = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                BillingClient billingClient = BillingManager.billingClient;
                BillingManager.completePurchases("pro", 2);
                return;
            case 1:
                SharedPreferences sharedPreferences = AppState.prefs;
                // Each flag is persisted immediately, so the dismissal outlives the process.
                AppState.shownSlowWrite = true;
                AppState.save();
                return;
            case 2:
                SharedPreferences sharedPreferences2 = AppState.prefs;
                AppState.shownCSV = true;
                AppState.save();
                return;
            case 3:
                SharedPreferences sharedPreferences3 = AppState.prefs;
                AppState.shownMinimal = true;
                AppState.save();
                return;
            case 4:
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.pelderex.vespasnoop"));
                    // FLAG_ACTIVITY_NEW_TASK is required because startActivity runs on the
                    // application context.
                    intent.addFlags(268435456);
                    Context context = AppHolder.app;
                    if (context == null) {
                        context = null;
                    }
                    intent.putExtra("com.android.browser.application_id", context.getPackageName());
                    Context context2 = AppHolder.app;
                    (context2 != null ? context2 : null).startActivity(intent);
                    return;
                } catch (ActivityNotFoundException unused) {
                    return;
                }
            case 5:
                try {
                    // Same launch pattern as kind 4; a missing browser is caught silently.
                    Uri parse = Uri.parse("https://maker.example/vespadiag/help");
                    Intent intent2 = new Intent("android.intent.action.VIEW", parse);
                    intent2.addFlags(268435456);
                    Context context3 = AppHolder.app;
                    if (context3 == null) {
                        context3 = null;
                    }
                    intent2.putExtra("com.android.browser.application_id", context3.getPackageName());
                    Context context4 = AppHolder.app;
                    (context4 != null ? context4 : null).startActivity(intent2);
                    return;
                } catch (ActivityNotFoundException unused2) {
                    return;
                }
            default:
                // Any kind of 6 or above lands here.
                SharedPreferences sharedPreferences4 = AppState.prefs;
                AppState.shownDisclaimer = true;
                AppState.save();
                return;
        }
    }
}
