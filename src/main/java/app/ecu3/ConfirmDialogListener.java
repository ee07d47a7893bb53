package app.ecu3;

import android.content.DialogInterface;

import com.pelderex.vespadiag.ui.ActMain;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final OtherFragment owner;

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
                d6.b_2 builder = new d6.b_2((ActMain) this.owner.Q());

                h.b_2 params = (h.b_2) builder.B;
                params.m = true;
                params.f = "Are you sure you want to do this?";
                builder.s();
                // The YES button of this second dialog is a selector 1 listener, which launches
                // SendCommandCoroutine.
                builder.v("YES", new ConfirmDialogListener(owner, 1));
                builder.j();
                break;
            }
            default: {
                OtherFragment otherFragment = owner;
                lc.s_2.k(androidx.lifecycle.p0_2.e(otherFragment), null,
                        new SendCommandCoroutine(otherFragment, null, 0), 3);
                break;
            }
        }
    }
}
