package app.ui;

import app.ecu.BaseActivity;

/**
 * A progress-dialog update posted to the main thread by BaseActivity.showProgressMessage when it
 * is called from another thread; it repeats the call there.
 */
public final class ProgressTask implements Runnable {
    public final BaseActivity activity;
    public final String message;
    public final boolean append;
    public final Runnable callback;

    public ProgressTask(BaseActivity activity, String message, boolean append, Runnable callback) {
        this.activity = activity;
        this.message = message;
        this.append = append;
        this.callback = callback;
    }

    @Override
    public void run() {
        activity.showProgressMessage(message, append, callback);
    }
}
