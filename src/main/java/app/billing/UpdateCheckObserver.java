/*
 * Runs an app update check once, the first time its activity starts, through the Play in-app
 * update API. The constructor registers the object as a lifecycle observer. onStart unregisters
 * it, loads the last-check time from ProState.prefs if not yet loaded, marks a check in progress
 * and hands the update info task to an UpdateInfoListener. The static updateChecking flag is
 * shared by all instances and stays set until reset clears it. CancelAction and DismissAction call
 * reset for kind 0.
 */
package app.billing;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.lang.ref.WeakReference;

import app.common.UpdateCheckTask;
import app.common.UpdateInfoListener;
import app.util.AppHolder;
import app.ecu.BaseActivity;

public final class UpdateCheckObserver implements DefaultLifecycleObserver {
    /**
     * Process-wide guard: while it is true, no instance starts another check.
     */
    public static boolean updateChecking;
    /**
     * Zero means not loaded yet, and onStart then reads the "appUpdate" preference.
     */
    public static long lastUpdateCheck;
    /**
     * The server of the direct-download version file (setting; tests point it at a local server).
     * The file is {@code updateServer + tag + "/version.txt"}, see {@link #versionUrl()}.
     */
    public static volatile String updateServer = "https://updates.example/";

    public WeakReference activityRef;
    public final String tag;
    public final UpdateCheckTask checkTask;

    public UpdateCheckObserver(BaseActivity baseActivity) {
        activityRef = new WeakReference<>(null);
        checkTask = new UpdateCheckTask(16, this);
        activityRef = new WeakReference<>(baseActivity);
        tag = "vespadiag";
        baseActivity.getLifecycle().addObserver(this);
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    /**
     * URL of this app's version file on {@link #updateServer}.
     */
    public final String versionUrl() {
        return updateServer + tag + "/version.txt";
    }

    public final void reset() {
        updateChecking = false;
        WeakReference weakReference = activityRef;
        if (weakReference.get() != null) {
            weakReference.clear();
        }
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        // When a check is already running, the observer stays registered and tries again on the
        // next start.
        if (!updateChecking && (owner instanceof AppCompatActivity)) {
            AppCompatActivity activity = (AppCompatActivity) owner;
            // Removed before the check starts, so this observer starts at most one check.
            activity.getLifecycle().removeObserver(this);
            if (lastUpdateCheck == 0L) {
                lastUpdateCheck = ProState.prefs.getLong("appUpdate", 0L);
            }
            // The request goes ahead unless the stored time is later than the current clock. For
            // example, a stored 0 always passes.
            if (System.currentTimeMillis() - lastUpdateCheck >= 0L) {
                updateChecking = true;
                AppUpdateManager updateManager = AppUpdateManagerFactory.create(AppHolder.app);
                Task task = updateManager.getAppUpdateInfo();
                task.addOnCompleteListener(new UpdateInfoListener(this, owner, updateManager, 5));
                return;
            }
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
    }
}
