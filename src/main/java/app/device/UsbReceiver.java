package app.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelderex.vespadiag.ui.ActMain;

/**
 * The app's USB receivers. Kind 9 (target an IsoTpEndpoint) answers the USB permission request:
 * the endpoint connects again without asking, so a grant opens the adapter and a refusal closes
 * with "No permissions". Kind 10 (target ActMain) hears a USB device attached and starts a quiet
 * connect unless the adapter is already open.
 */
public final class UsbReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public UsbReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 9:
                ((IsoTpEndpoint) target).connect(false);
                return;
            default:
                ActMain main = (ActMain) target;
                if (!main.isLinkOpen()) {
                    main.connect(false);
                }
        }
    }
}
