/*
 * Controls one banner ad slot for an activity, driven by that activity's lifecycle and by the pro
 * license state. The constructor registers the manager as a lifecycle observer, and onCreate also
 * subscribes to ProState.licensed. onCreate and onResume call scheduleRefresh, which posts
 * refreshTask on the main handler when billing is ready and the slot can be shown. isAdAllowed is
 * the gate: a pro license tears everything down for good by clearing the activity reference and
 * dropping refreshTask, while any other refusal only hides the ad. AdLoadJob fills adView and
 * adListener, and hideAd, onStop and onDestroy release them.
 */
package app.billing;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.pelderex.vespadiag.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.common.ValueAction;
import app.util.AppHolder;
import app.ecu.BaseActivity;

public final class BannerAdManager implements DefaultLifecycleObserver {

    /**
     * Process-wide flag shared by every manager so the ads SDK is set up once. It is volatile for
     * the unlocked first read in AdLoadJob.
     */
    public static volatile boolean adsInitialized;

    public final String adUnitId;

    public final int adFrameId;

    /**
     * Weak, so the manager does not keep the activity alive. It is cleared on destroy and when pro
     * is active.
     */
    public WeakReference activityRef;

    public AdView adView;

    /**
     * Null means the manager is switched off: canShowAd then fails and scheduleRefresh posts
     * nothing.
     */
    public BannerRefreshTask refreshTask;
    public boolean adShowing;
    public BannerAdListener adListener;

    public final boolean canShowAd() {
        AppCompatActivity activity = (AppCompatActivity) activityRef.get();
        // All four must hold. For example, a finishing activity, or a layout without the ad frame,
        // gives false.
        return activity != null && !activity.isFinishing() && refreshTask != null && activity.findViewById(adFrameId) != null;
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
        MutableLiveData liveData = ProState.licensed;
        ValueAction action = new ValueAction(3, this);
        ObserverAdapter observer = new ObserverAdapter(action);
        // Registers the pro state observer for this owner's lifecycle
        // A destroyed owner is not registered, but a refresh is still scheduled.
        // The same observer bound to a different owner throws; a repeat with the same owner is
        // not added again.
        liveData.observe(owner, observer);
        scheduleRefresh();
    }

    /**
     * Every step checks for null first, so repeated calls are harmless. Afterwards there is no
     * view, the frame is hidden (GONE), the listener is detached and no refresh is queued.
     */
    public final void hideAd() {
        AdView current = adView;
        if (current != null) {
            ViewGroup viewGroup = (ViewGroup) current.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(current);
            }
            current.pause();
            current.destroy();
            adView = null;
        }
        AppCompatActivity activity = (AppCompatActivity) activityRef.get();
        if (activity != null) {
            ViewGroup viewGroup = (ViewGroup) activity.findViewById(adFrameId);
            if (viewGroup != null) {
                viewGroup.setVisibility(View.GONE);
            }
        }
        BannerAdListener listener = adListener;
        if (listener != null) {
            // Clearing the back-reference means the listener no longer holds this manager.
            listener.manager = null;
            adListener = null;
        }
        BannerRefreshTask task = refreshTask;
        if (task != null) {
            AppHolder.mainHandler.removeCallbacks(task);
        }
        adShowing = false;
    }

    public BannerAdManager(BaseActivity base) {
        activityRef = new WeakReference<>(null);
        refreshTask = new BannerRefreshTask(14, this);
        activityRef = new WeakReference<>(base);
        adFrameId = R.id.adFrame;
        adUnitId = "ca-app-pub-0000000000000000/0000000000";
        base.getLifecycle().addObserver(this);
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
        scheduleRefresh();
        BaseAdView current = adView;
        if (current != null) {
            current.resume();
        }
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
        BaseAdView current = adView;
        if (current != null) {
            current.pause();
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        hideAd();
        Reference weakReference = activityRef;
        if (weakReference.get() != null) {
            weakReference.clear();
        }
        refreshTask = null;
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        // Stop tears the view down rather than pausing it. onResume later schedules the refresh
        // task again.
        hideAd();
    }

    public final void scheduleRefresh() {
        if (isAdAllowed()) {
            BannerRefreshTask task = refreshTask;
            if (task != null) {
                // Removing first keeps at most one pending post of the task, so repeated create
                // and resume calls don't stack.
                AppHolder.mainHandler.removeCallbacks(task);
                if (BillingManager.ready && canShowAd()) {
                    AppHolder.mainHandler.postDelayed(task, 10L);
                }
            }
        }
    }

    public final boolean isAdAllowed() {
        Boolean proState = (Boolean) ProState.licensed.getValue();
        // A null value, before the license is known, counts as not pro.
        if (proState != null && proState.booleanValue()) {
            // Pro disables this manager permanently, since refreshTask stays null afterwards.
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
