/*
 * Handles dialog button clicks for a two-step confirmation before a command sequence runs for an
 * OtherFragment. A selector 0 listener shows a second, cancelable dialog whose YES button carries
 * a selector 1 listener. Only that listener launches sendSequence as a coroutine in the fragment's
 * lifecycle scope, so the work is tied to the fragment's lifecycle.
 */
package app.ecu;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelderex.vespadiag.ui.ActMain;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final OtherFragment owner;

    /**
     * When selector 0 is clicked, owner must still be attached to an activity that is an ActMain,
     * because requireActivity is cast to ActMain.
     */
    public ConfirmDialogListener(OtherFragment owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Selector 0 only asks again; the command is launched solely by selector 1, so it needs
        // two confirmations.
        switch (this.selector) {
            case 0: {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder((ActMain) this.owner.requireActivity());

                builder.setCancelable(true);
                builder.setMessage("Are you sure you want to do this?");
                // A null listener on Cancel only dismisses the dialog and launches nothing.
                builder.setNegativeButton(android.R.string.cancel, null);
                // The YES button of this second dialog is a selector 1 listener, which launches
                // SendCommandCoroutine.
                builder.setPositiveButton("YES", new ConfirmDialogListener(owner, 1));
                builder.show();
                break;
            }
            default: {
                OtherFragment otherFragment = owner;
                // Any selector other than 0 takes this branch.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(otherFragment), EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT, (scope, continuation) -> SendCommandCoroutineKt.sendSequence(otherFragment, continuation));
                break;
            }
        }
    }
}
