/*
 * Routes a picked Uri to BinFragment according to kind. Direct imports finish before invoke
 * returns. Launched tasks run later in the fragment's lifecycle scope, so they are cancelled along
 * with that scope.
 */
package app.ecu;

import android.net.Uri;

import androidx.lifecycle.LifecycleOwnerKt;

import app.tasks.TaskContinuation;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Receives a picked Uri, and kind selects the action. Kinds 0, 2 and 3 call importBin directly.
 * Kind 1, kind 4 and higher kinds launch a task in the fragment's lifecycle scope.
 */
public final class UriHandler implements Function1<Uri, Unit> {

    /**
     * Fixed at construction. Kinds 0, 2 and 3 share one path.
     */
    public final int kind;
    public final BinFragment owner;

    public UriHandler(BinFragment binFragment, int kind) {
        this.kind = kind;
        this.owner = binFragment;
    }

    @Override
    public final Unit invoke(Uri obj) {
        switch (this.kind) {
            case 0:
                // Runs on the calling thread before invoke returns.
                this.owner.importBin((Uri) obj);
                break;
            case 1:
                Uri uri = (Uri) obj;
                BinFragment binFragment = this.owner;
                // EmptyCoroutineContext adds nothing to the scope's context, and DEFAULT schedules
                // the task at once. invoke returns without waiting for it.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(binFragment), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) new FileTaskLambda(binFragment, uri, 1));
                break;
            case 2:
                this.owner.importBin((Uri) obj);
                break;
            case 3:
                this.owner.importBin((Uri) obj);
                break;
            case 4:
                Uri uri2 = (Uri) obj;
                BinFragment binFragment2 = this.owner;
                // Kind 4 and every higher kind differ only in the last TaskContinuation argument:
                // 8 here and 9 otherwise.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(binFragment2), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TaskContinuation(binFragment2, uri2, null, 8));
                break;
            default:
                Uri uri3 = (Uri) obj;
                BinFragment binFragment3 = this.owner;
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(binFragment3), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TaskContinuation(binFragment3, uri3, null, 9));
                break;
        }
        // Unit is returned whatever the kind.
        return Unit.INSTANCE;
    }
}
