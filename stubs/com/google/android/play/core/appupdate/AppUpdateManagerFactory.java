// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManagerFactory (app-update library,
// not on Maven Central). There is no Play Store on this machine: the manager answers no update info (its task
// fails with ERROR_PLAY_STORE_NOT_FOUND, as the library does without the store), and no update flow starts.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallException;
import com.google.android.play.core.install.model.InstallErrorCode;

public final class AppUpdateManagerFactory {
    private static AppUpdateManager instance;

    private AppUpdateManagerFactory() {
    }

    public static synchronized AppUpdateManager create(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new NoStoreManager(app != null ? app : context);
        }
        return instance;
    }

    private static final class NoStoreManager implements AppUpdateManager {
        private final Context context;

        NoStoreManager(Context context) {
            this.context = context;
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            if (Log.isLoggable("PlayCore", Log.ERROR)) {
                Log.e("PlayCore", "onError(" + InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND + ")");
            }
            return Tasks.forException(new InstallException(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND));
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
            return false;
        }
    }
}
