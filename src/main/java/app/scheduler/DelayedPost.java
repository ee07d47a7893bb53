/*
 * Runs a task on the main thread after a delay, using one handler that all instances share.
 * Subclasses supply execute(), and the shared dispatch runnable is what gets posted. schedule()
 * always cancels any pending post first, so each instance has at most one post waiting.
 */
package app.scheduler;

import android.os.Handler;

import com.google.android.gms.internal.ads.ow0;

public abstract class DelayedPost {
    /**
     * Volatile, so the unlocked first check in getHandler() sees a handler that another thread has
     * finished building.
     */
    public static volatile ow0 handler;
    public final dispatch.DispatchRunnable task;
    public volatile long scheduledTime;
    public final ServiceEnvironment controller;

    public DelayedPost(ServiceEnvironment environment) {
        checks.Checks.checkNotNull(environment);
        this.controller = environment;
        this.task = new dispatch.DispatchRunnable(17, this, environment);
    }

    // Lazily creates one main-looper handler shared by all delayed posts.
    public final Handler getHandler() {
        if (DelayedPost.handler != null) {
            return DelayedPost.handler;
        }
        ow0 current;
        synchronized (DelayedPost.class) {
            // Checked again under the class lock, so two threads racing past the first check still
            // create only one handler.
            if (DelayedPost.handler == null) {
                DelayedPost.handler = new ow0(this.controller.context().getMainLooper(), 1);
            }
            current = DelayedPost.handler;
        }
        return current;
    }

    public final void cancel() {
        // Zero marks "nothing scheduled"; the pending runnable is also removed from the shared
        // handler's queue.
        scheduledTime = 0L;
        getHandler().removeCallbacks(task);
    }

    public abstract void execute();

    public final void schedule(long x) {
        cancel();
        // A negative delay leaves the post cancelled and schedules nothing.
        if (x >= 0L) {
            this.controller.clock().getClass();
            // Records the wall-clock time of scheduling, not the time the task is due to run.
            scheduledTime = System.currentTimeMillis();
            if (getHandler().postDelayed(task, x))
                return;
            // postDelayed returns false when the main looper's queue is exiting; the requested
            // delay is logged.
            this.controller.logger().errors.logValue("Failed to schedule delayed post. time", x);
        }
    }
}
