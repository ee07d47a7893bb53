package app.common;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import app.background.BackgroundCoroutine;
import app.billing.BillingManager;
import app.billing.UpdateCheckObserver;

/**
 * Answer of the Play update-info request (kind 5). When Play offers an update, its flexible update flow starts
 * and the check ends; when Play answers nothing (not installed from Play, no store), the direct version-file
 * check runs (BackgroundCoroutine 1).
 */
public final class UpdateInfoListener implements OnCompleteListener<AppUpdateInfo> {
    public final UpdateCheckObserver observer;
    public final Object owner;
    public final AppUpdateManager manager;
    public final int kind;

    public UpdateInfoListener(UpdateCheckObserver observer, Object owner, AppUpdateManager manager, int kind) {
        this.observer = observer;
        this.owner = owner;
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void onComplete(Task<AppUpdateInfo> task) {
        if (task.isSuccessful()) {
            AppUpdateInfo info = task.getResult();
            if (info != null && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && owner instanceof Activity) {
                try {
                    manager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, (Activity) owner, kind);
                } catch (Exception ignored) {
                }
            }
            observer.reset();
            return;
        }
        BillingManager.launchJob(new BackgroundCoroutine(observer, null, 1));
    }
}
