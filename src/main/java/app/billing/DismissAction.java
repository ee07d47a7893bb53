/*
 * Dialog dismiss listener with the same dispatch as CancelAction. Kind 0 resets an
 * UpdateCheckObserver, kind 1 runs an optional callback, and any other value sets an AppState
 * shown flag and saves it.
 */
package app.billing;

import android.content.DialogInterface;

import app.ecu.UsbHostChecker;
import app.prefs.AppState;
import kotlin.jvm.functions.Function0;

public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object payload;

    public DismissAction(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // A cancelled dialog is also dismissed. A dialog that carries both this and a CancelAction
        // of the same kind therefore runs the action twice, and reset and the flag write end in
        // the same state either way.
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
            default:
                ((UsbHostChecker) payload).getClass();
                AppState.shownVespaSnoopUI = true;
                AppState.save();
                return;
        }
    }
}
