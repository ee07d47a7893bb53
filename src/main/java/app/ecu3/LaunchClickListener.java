package app.ecu3;

import android.content.DialogInterface;
import android.net.Uri;

import app.ecu.EcuImage;
import app.ecu2.FileTaskLambda;

public final class LaunchClickListener implements DialogInterface.OnClickListener {
    public final BinFragment host;
    public final Uri uri;
    public final EcuImage sink;
    public final p9.q_2 target;

    public LaunchClickListener(BinFragment host, Uri uri, EcuImage sink, p9.q_2 target) {
        this.host = host;
        this.uri = uri;
        this.sink = sink;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BinFragment fragment = this.host;
        // The button index and dialog are ignored; any click launches FileTaskLambda through
        // lc.s_2.k with the stored uri, sink and target.
        lc.s_2.k(androidx.lifecycle.p0_2.e(fragment), null, new FileTaskLambda(fragment, uri, sink, target, null, 3), 3);
    }
}
