/*
 * Dialog click handler that starts a UriWriteTask with the held fragment, device link and Uri in
 * the fragment's lifecycle scope. The task is launched with default start and an empty extra
 * context, so it is cancelled along with that scope; the listener's selector is mapped onto the
 * task's selector.
 */
package app.ecu;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.lifecycle.LifecycleOwnerKt;

import app.device.DeviceLink;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ExportClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final BinFragment host;
    public final DeviceLink target;
    public final Uri uri;

    /**
     * A selector other than 0 reaches UriWriteTask as 1, so the task only ever receives 0 or 1.
     */
    public ExportClickListener(BinFragment host, DeviceLink target, Uri uri, int selector) {
        this.selector = selector;
        this.host = host;
        this.target = target;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The branches differ only in passing the selector on to UriWriteTask; the button index is
        // ignored, so any button starts the write.
        switch (this.selector) {
            case 0: {
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UriWriteTask(this.host, this.target, this.uri, 0));
                break;
            }
            default: {
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this.host), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UriWriteTask(this.host, this.target, this.uri, 1));
                break;
            }
        }
    }
}
