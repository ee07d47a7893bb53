package app.ecu3;

import android.content.DialogInterface;
import android.net.Uri;

import app.device.DeviceLink;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final BinFragment host;
    public final DeviceLink target;
    public final Uri uri;

    public ExportClickListener(BinFragment host, DeviceLink target, Uri uri, int selector) {
        this.selector = selector;
        this.host = host;
        this.target = target;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The branches differ only in passing the selector on to UriWriteTask; the button index is
        // ignored, so any button starts the write.
        switch (this.selector) {
            case 0: {
                lc.s_2.k(androidx.lifecycle.p0_2.e(this.host), null, new UriWriteTask(this.host, this.target, this.uri, null, 0), 3);
                break;
            }
            default: {
                lc.s_2.k(androidx.lifecycle.p0_2.e(this.host), null, new UriWriteTask(this.host, this.target, this.uri, null, 1), 3);
                break;
            }
        }
    }
}
