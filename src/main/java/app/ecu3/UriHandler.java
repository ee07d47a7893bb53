package app.ecu3;

import android.net.Uri;

import app.ecu2.FileTaskLambda;
import app.tasks.TaskContinuation;

/**
 * Receives a picked Uri, and kind selects the action. Kinds 0, 2 and 3 call importBin directly.
 * Kind 1, kind 4 and higher kinds launch a task in the fragment's lifecycle scope.
 */
public final class UriHandler implements functions.UriCallback {

    public final int kind;
    public final BinFragment owner;

    public UriHandler(BinFragment binFragment, int kind) {
        this.kind = kind;
        this.owner = binFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                this.owner.importBin((Uri) obj);
                break;
            case 1:
                Uri uri = (Uri) obj;
                BinFragment binFragment = this.owner;
                scope.CoroutineUtils.launch(androidx.lifecycle.p0_2.e(binFragment), null, new FileTaskLambda(binFragment, uri, null, 1), 3);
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
                scope.CoroutineUtils.launch(androidx.lifecycle.p0_2.e(binFragment2), null, new TaskContinuation(binFragment2, uri2, null, 8), 3);
                break;
            default:
                Uri uri3 = (Uri) obj;
                BinFragment binFragment3 = this.owner;
                scope.CoroutineUtils.launch(androidx.lifecycle.p0_2.e(binFragment3), null, new TaskContinuation(binFragment3, uri3, null, 9), 3);
                break;
        }
        return lang.Unit.INSTANCE;
    }
}
