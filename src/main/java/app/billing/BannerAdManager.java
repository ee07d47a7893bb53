package app.billing;

import android.os.Handler;
import android.view.ViewGroup;

import androidx.lifecycle.b0_2;
import androidx.lifecycle.c0_2;
import androidx.lifecycle.d0_2;
import androidx.lifecycle.g0_2;
import androidx.lifecycle.v_2;

import com.google.android.gms.internal.ads.zf0;
import com.pelderex.vespadiag.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.common.ValueAction;
import app.util.AppHolder;
import app.ecu3.BaseActivity;

/**
 * Manages one banner per activity. The activity is held weakly. Once refreshTask is nulled,
 * canShowAd stays false for good, so this instance never shows an ad again.
 */
public final class BannerAdManager implements androidx.lifecycle.e_2 {

    /**
     * Volatile because AdLoadJob reads it outside the lock.
     */
    public static volatile boolean adsInitialized;

    public final String adUnitId;

    public final int adFrameId;

    public WeakReference activityRef;

    public u3.h_2 adView;

    public g0_2 refreshTask;
    public boolean adShowing;
    public zf0 adListener;

    /**
     * All four must hold: activity alive and not finishing, refresh task still present, and the
     * frame present in the layout.
     */
    public final boolean canShowAd() {
        h.g_2 activity = (h.g_2) activityRef.get();
        return activity != null && !activity.isFinishing() && refreshTask != null && activity.findViewById(adFrameId) != null;
    }

    /**
     * Subscribes to pro-state changes for this owner, then schedules the first load.
     */
    @Override
    public final void b(v_2 owner) {
        d0_2 liveData = ProState.proState;
        ValueAction action = new ValueAction(3, this);
        ObserverAdapter observer = new ObserverAdapter(action);
        // Registers the pro state observer for this owner's lifecycle
        d0_2.a("observe");
        // A destroyed owner is not registered, but a refresh is still scheduled.
        if (owner.e().d != androidx.lifecycle.o_2.DESTROYED) {
            b0_2 wrapper = new b0_2(liveData, owner, observer);
            q.f_2 observers = liveData.b;
            q.c_2 entry = observers.d(observer);
            Object existing;
            // An observer already in the list keeps its existing entry; only a new one is appended
            // at the tail and counted in C.
            if (entry != null) {
                existing = entry.A;
            } else {
                q.c_2 newEntry = new q.c_2(observer, wrapper);
                observers.C++;
                q.c_2 last = observers.A;
                if (last == null) {
                    observers.z = newEntry;
                    observers.A = newEntry;
                } else {
                    last.B = newEntry;
                    newEntry.C = last;
                    observers.A = newEntry;
                }
                existing = null;
            }
            c0_2 previous = (c0_2) existing;
            // The same observer bound to a different owner throws; a repeat with the same owner is
            // not added again.
            if (previous != null && !previous.f(owner)) {
                throw new IllegalArgumentException("Cannot add the same observer with different lifecycles");
            }
            if (previous == null) {
                owner.e().a(wrapper);
            }
        }
        scheduleRefresh();
    }

    /**
     * Every step checks for null first, so repeated calls are harmless. Afterwards there is no
     * view, the frame is hidden (8 is GONE), the listener is detached and no refresh is queued.
     */
    public final void hideAd() {
        u3.h_2 current = adView;
        if (current != null) {
            ViewGroup viewGroup = (ViewGroup) current.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(current);
            }
            current.c();
            current.a();
            adView = null;
        }
        h.g_2 activity = (h.g_2) activityRef.get();
        if (activity != null) {
            ViewGroup viewGroup = (ViewGroup) activity.findViewById(adFrameId);
            if (viewGroup != null) {
                viewGroup.setVisibility(8);
            }
        }
        zf0 listener = adListener;
        if (listener != null) {
            listener.A = null;
            adListener = null;
        }
        g0_2 task = refreshTask;
        if (task != null) {
            Handler handler = AppHolder.mainHandler;
            if (handler == null) {
                handler = null;
            }
            handler.removeCallbacks(task);
        }
        adShowing = false;
    }

    public BannerAdManager(BaseActivity base) {
        activityRef = new WeakReference<>(null);
        refreshTask = new g0_2(14, this);
        activityRef = new WeakReference<>(base);
        adFrameId = R.id.adFrame;
        adUnitId = "ca-app-pub-0000000000000000/0000000000";
        base.z.a(this);
    }

    @Override
    public final void w(v_2 owner) {
    }

    @Override
    public final void onResume() {
        scheduleRefresh();
        u3.j_2 current = adView;
        if (a0.f_2.v(current)) {
            current.d();
        }
    }

    @Override
    public final void onPause() {
        u3.j_2 current = adView;
        if (a0.f_2.v(current)) {
            current.c();
        }
    }

    /**
     * Full teardown: clearing refreshTask stops this instance from loading ever again.
     */
    @Override
    public final void e(v_2 owner) {
        hideAd();
        Reference weakReference = activityRef;
        if (weakReference.get() != null) {
            weakReference.clear();
        }
        refreshTask = null;
    }

    @Override
    public final void g() {
        hideAd();
    }

    /**
     * A pending refresh is always removed before reposting, so at most one is queued. A new one is
     * posted 10 ms later only when billing is ready and the ad can show.
     */
    public final void scheduleRefresh() {
        if (isAdAllowed()) {
            g0_2 task = refreshTask;
            if (task != null) {
                Handler handler = AppHolder.mainHandler;
                if (handler == null) {
                    handler = null;
                }
                handler.removeCallbacks(task);
                if (BillingManager.ready && canShowAd()) {
                    Handler handler2 = AppHolder.mainHandler;
                    (handler2 != null ? handler2 : null).postDelayed(task, 10L);
                }
            }
        }
    }

    /**
     * Not a pure check. Pro status hides the ad and disables this manager for good; a missing
     * activity or frame only hides it.
     */
    public final boolean isAdAllowed() {
        Boolean proState = (Boolean) ProState.proState.d();
        if (proState != null && proState.booleanValue()) {
            hideAd();
            Reference weakReference = activityRef;
            if (weakReference.get() != null) {
                weakReference.clear();
            }
            refreshTask = null;
            return false;
        } else if (!canShowAd()) {
            hideAd();
            return false;
        } else {
            return true;
        }
    }
}
