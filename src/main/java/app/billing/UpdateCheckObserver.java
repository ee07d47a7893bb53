package app.billing;

import app.ads.l1_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.v_2;

import java.lang.ref.WeakReference;

import app.common.UpdateCheckTask;
import app.common.UpdateInfoListener;
import app.util.AppHolder;
import app.ecu3.BaseActivity;
import app.worker.z_2;

/**
 * Starts an update-info request when the activity starts. updateChecking is static, so only one
 * check runs per process until reset clears it.
 */
public final class UpdateCheckObserver implements androidx.lifecycle.e_2 {
    public static boolean updateChecking;
    public static long lastUpdateCheck;

    public WeakReference activityRef;
    public final String tag;
    public final UpdateCheckTask checkTask;

    public UpdateCheckObserver(BaseActivity baseActivity) {
        activityRef = new WeakReference<>(null);
        checkTask = new UpdateCheckTask(16, this);
        activityRef = new WeakReference<>(baseActivity);
        tag = "vespadiag";
        baseActivity.z.a(this);
    }

    @Override
    public final void b(v_2 owner) {
    }

    /**
     * DismissAction and CancelAction kind 0 call this when the update dialog closes, which allows
     * a later check.
     */
    public final void reset() {
        updateChecking = false;
        WeakReference weakReference = activityRef;
        if (weakReference.get() != null) {
            weakReference.clear();
        }
    }

    @Override
    public final void w(v_2 owner) {
        // Unregisters itself first, so each activity triggers this at most once.
        if (!updateChecking && (owner instanceof h.g_2)) {
            h.g_2 activity = (h.g_2) owner;
            activity.z.f(this);
            Context context = null;
            // 0 means not yet loaded, so the stored time is read once per process. It also stays 0
            // when nothing is stored.
            if (lastUpdateCheck == 0L) {
                SharedPreferences sharedPreferences = ProState.prefs;
                if (sharedPreferences == null) {
                    sharedPreferences = null;
                }
                lastUpdateCheck = sharedPreferences.getLong("appUpdate", 0L);
            }
            // Any past or present timestamp gives elapsed time >= 0, so a check runs unless the
            // stored time lies in the future.
            if (System.currentTimeMillis() - lastUpdateCheck >= 0L) {
                updateChecking = true;
                Context app = AppHolder.app;
                if (app != null) {
                    context = app;
                }
                t6.g_2 updateComponent;
                // The shared instance is created lazily under the class lock, so concurrent
                // callers get one object. The application context is preferred when available.
                synchronized (t6.b_2.class) {
                    if (t6.b_2.a == null) {
                        Context applicationContext = context.getApplicationContext();
                        c1.p_2 contextHolder = new c1.p_2(applicationContext != null
                                ? applicationContext : context, (byte) 0);
                        t6.b_2.a = new t6.g_2(contextHolder);
                    }
                    updateComponent = t6.b_2.a;
                }
                t6.f_2 updateManager = (t6.f_2) updateComponent.z.a();
                t6.j_2 updateService = updateManager.a;
                String packageName = updateManager.b.getPackageName();
                l1_2 logger = t6.j_2.e;
                u6.m_2 connection = updateService.a;
                p5.o_2 task;
                // With no connection, the task fails at once with -9 and an error is logged when
                // logging at level 6 (Log.ERROR) is enabled.
                if (connection == null) {
                    Object[] args = {-9};
                    if (Log.isLoggable("PlayCore", 6)) {
                        Log.e("PlayCore", l1_2.i(logger.A, "onError(%d)", args));
                    }
                    task = z_2.q(new v4.j_2(-9));
                } else {
                    logger.f("requestUpdateInfo(%s)", packageName);
                    p5.h_2 source = new p5.h_2();
                    t6.h_2 request = new t6.h_2(updateService, source, packageName, source);
                    t6.h_2 postedRequest = new t6.h_2(connection, source, source, request);
                    connection.a().post(postedRequest);
                    task = source.a;
                }
                // updateChecking stays true after this until reset runs.
                task.b(new UpdateInfoListener(this, owner, updateManager, 5));
                return;
            }
        }
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void e(v_2 owner) {
    }

    @Override
    public final void g() {
    }
}
