/*
 * Gives delayed posts their work: execute() casts the stored target to the type its kind expects
 * and calls into it. The kind fixed at construction therefore has to match the target's type, or
 * the cast fails when the post fires. It is scheduled and cancelled through the DelayedPost base.
 */
package app.scheduler;

import android.os.SystemClock;

import com.google.android.gms.internal.ads.z5_2;

// Kind 0 records the elapsed time on the upload controller; other kinds start an upload.
public final class DelayedTask extends DelayedPost {
    public final int kind;
    public final Object target;

    public DelayedTask(Object target, ServiceEnvironment environment, int kind) {
        super(environment);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 0:
                // The scheduler's C field holds the UploadController that UploadController's
                // constructor wired into it.
                z5_2 scheduler = (z5_2) this.target;
                UploadController uploadController = (UploadController) scheduler.C;
                // The controller must be initialized before the app context behind it is used.
                uploadController.checkInitialized();
                AppContext appContext = (AppContext) uploadController.app;
                appContext.clock.getClass();
                // Passes the current elapsed time and two false flags. The time keeper below reads
                // the clock again, so its timestamp can be slightly later.
                scheduler.b(SystemClock.elapsedRealtime(), false, false);
                TimeKeeper timeKeeper = appContext.timeKeeper();
                appContext.clock.getClass();
                timeKeeper.markTime(SystemClock.elapsedRealtime());
                return;
            default:
                UploadScheduler uploadScheduler = (UploadScheduler) this.target;
                // The upload path first checks that the scheduler is active, then that the logger
                // is initialized, before it logs and starts the upload.
                uploadScheduler.checkActive();
                Logger logger = ((AppContext) uploadScheduler.app).logger;
                AppContext.requireInitialized(logger);
                logger.verbose.log("Starting upload from DelayedRunnable");
                uploadScheduler.uploader.startUpload();
                return;
        }
    }
}
