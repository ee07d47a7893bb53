/*
 * Dialog click handler that launches a FileTaskLambda in the lifecycle scope of the held
 * BinFragment. It passes the lambda the Uri, EcuImage and shared reference it was built with,
 * along with the constant 3.
 */
package app.ecu;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

public final class LaunchClickListener implements DialogInterface.OnClickListener {
    public final BinFragment host;
    public final Uri uri;
    public final EcuImage sink;
    /**
     * A Kotlin Ref.ObjectRef, so the launched task and any other holder of this same reference
     * share one mutable element.
     */
    public final Ref.ObjectRef target;

    public LaunchClickListener(BinFragment host, Uri uri, EcuImage sink, Ref.ObjectRef target) {
        this.host = host;
        this.uri = uri;
        this.sink = sink;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BinFragment fragment = this.host;
        // The button index and dialog are ignored; any click launches FileTaskLambda through
        // launch with the stored uri, sink and target.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new FileTaskLambda(fragment, uri, sink, target, 3));
    }
}
