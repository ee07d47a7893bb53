/*
 * Builds the upload component: a scheduler with a kind-0 DelayedTask that points back to this
 * controller, plus listener and callback tasks. It also owns a main-looper handler that is created
 * lazily.
 */
package app.scheduler;

import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.internal.ads.ow0;
import com.google.android.gms.internal.ads.z5_2;

public final class UploadController extends Component {
    public final listeners.ListenerTask callback;
    public final z5_2 scheduler;
    public ow0 handler;
    public final callbacks.CallbackTask uploadTask;


    public UploadController(AppContext appContext) {
        super(appContext);
        callback = new listeners.ListenerTask(5, this);
        scheduler = new z5_2();
        // Lets the kind-0 DelayedTask cast the scheduler's C field back to this controller when it
        // fires.
        scheduler.C = this;
        scheduler.B = new DelayedTask(scheduler, (AppContext) app, 0);
        ((AppContext) app).clock.getClass();
        // Both scheduler timestamps start at the same elapsed-realtime reading taken at
        // construction.
        scheduler.A = scheduler.z = SystemClock.elapsedRealtime();
        uploadTask = new callbacks.CallbackTask(10, this);
    }

    public final void ensureHandler() {
        // The component must be initialized before its handler is created; later calls reuse the
        // existing handler.
        checkInitialized();
        if (handler == null) {
            handler = new ow0(Looper.getMainLooper(), 1);
        }
    }

    @Override
    public final boolean isDisabled() {
        // Always false, so this component is never treated as disabled.
        return false;
    }
}
