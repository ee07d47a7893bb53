/*
 * Dialog cancel listener whose action depends on kind. Kind 0 resets an UpdateCheckObserver, kind
 * 1 runs an optional callback, and any other value sets an AppState shown flag and saves it.
 */
package app.billing;

import android.content.DialogInterface;

import app.ecu.UsbHostChecker;
import app.prefs.AppState;
import kotlin.jvm.functions.Function0;

public final class CancelAction implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object payload;

    public CancelAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                ((UpdateCheckObserver) payload).reset();
                return;
            case 1:
                Function0 action = (Function0) payload;
                if (action != null) {
                    action.invoke();
                    return;
                }
                return;
            // getClass throws NullPointerException on a null payload, before the flag is set.
            default:
                ((UsbHostChecker) payload).getClass();
                AppState.shownVespaSnoopUI = true;
                AppState.save();
                return;
        }
    }
}
