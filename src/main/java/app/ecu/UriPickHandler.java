/*
 * Turns a picked Uri into a coroutine launched in the host BinFragment's lifecycle scope, so the
 * work is bound to that fragment's lifecycle. The selector chooses the task, and each task
 * receives the fragment, the DeviceLink and the Uri. invoke returns Unit right after launching and
 * does not wait for the task.
 */
package app.ecu;

import android.net.Uri;

import androidx.lifecycle.LifecycleOwnerKt;

import app.device.DeviceLink;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class UriPickHandler implements Function1<Uri, Unit> {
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
    public final Unit invoke(Uri picked) {
        // Selector 0 launches FileCheckCoroutine; any other value, not only 1, falls to default
        // and launches FileTaskLambda.
        switch (this.selector) {
            case 0: {
                Uri uri = (Uri) picked;
                BinFragment fragment = this.host;
                // EmptyCoroutineContext adds nothing to the scope's own context, and
                // CoroutineStart.DEFAULT schedules the block straight away.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FileCheckCoroutine(fragment, target, uri));
                break;
            }
            default: {
                Uri uri = (Uri) picked;
                BinFragment fragment = this.host;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(fragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new FileTaskLambda(fragment, target, uri));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
