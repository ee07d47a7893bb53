package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Dismiss listener of the app's plain dialogs, selected by kind. Kind 0 (the progress dialog)
 * drops the cancel button's listener, so the dismissed dialog keeps no job callback; other kinds
 * have nothing to release.
 */
public final class ProgressHandler implements DialogInterface.OnDismissListener {
    public final int kind;

    public ProgressHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 0 && dialog instanceof Dialog) {
            View button = ((Dialog) dialog).findViewById(android.R.id.button1);
            if (button != null) {
                button.setOnClickListener(null);
            }
        }
    }
}
