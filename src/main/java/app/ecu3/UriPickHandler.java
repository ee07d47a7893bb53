package app.ecu3;

import android.net.Uri;

import app.device.DeviceLink;
import app.ecu2.FileTaskLambda;

public final class UriPickHandler implements o9.b_2 {
    /** Selector: chooses which task is launched for the picked URI. */
    public final int selector;

    /** Fragment that owns the storage-access results. */
    public final BinFragment host;

    /** Connection handed to the launched task. */
    public final DeviceLink target;

    public UriPickHandler(BinFragment host, DeviceLink target, int selector) {
        this.selector = selector;
        this.host = host;
        this.target = target;
    }

    @Override
    public final Object l(Object obj) {
        // Selector 0 runs FileCheckCoroutine; any other value runs FileTaskLambda, whose
        // constructor takes target before uri.
        switch (this.selector) {
            case 0: {
                // The picked value is only cast, so a null result is passed on unchanged.
                Uri uri = (Uri) obj;
                BinFragment fragment = this.host;
                lc.s_2.k(androidx.lifecycle.p0_2.e(fragment), null, new FileCheckCoroutine(fragment, target, uri, null), 3);
                break;
            }
            default: {
                Uri uri = (Uri) obj;
                BinFragment fragment = this.host;
                lc.s_2.k(androidx.lifecycle.p0_2.e(fragment), null, new FileTaskLambda(fragment, target, uri, null), 3);
                break;
            }
        }
        return b9.r_2.a;
    }
}
