package com.pelderex.vespadiag.ui.widgets

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.ecu.BaseActivity
import app.prefs.AppState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Lifecycle aware object that handles displaying tips on the main activity.
 */
class ToolTipMgr(activity: BaseActivity) : DefaultLifecycleObserver {

    /** Tip currently shown */
    var currentTip: ToolTip? = null
    var refreshJob: Job? = null
    var activityRef: WeakReference<BaseActivity> = WeakReference(null)
    val tips = ArrayList<String>()

    init {
        // Save off the main activity and register for lifecycle events
        activityRef = WeakReference(activity)
        activity.lifecycle.addObserver(this)
    }
    /**
     * Tips already recorded in shownTipKeys are dropped every time this runs.
     */
    override fun onResume(owner: LifecycleOwner) {
        // Drop the tips that have already been shown
        for (shown in AppState.shownTipKeys) {
            tips.removeAll { it == shown }

            // Dismiss the cable tip if it is showing
            val tip = currentTip
            // Passes false, false because the key is already stored and this loop refreshes on its
            // own.
            if (tip != null && "cable" == shown) {
                tip.dismiss(false, false)
            }

            // Each refresh cancels the previous job, so after the loop only the final refresh's
            // job is left.
            refresh()
        }
        // Ensure the refresh job is running
        refresh()
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Do nothing
    }

    /**
     * Cancels the running refresh job and starts a new one while the main activity is alive.
     */
    fun refresh() {
        // Cancelling first keeps at most one refresh job running.
        if (refreshJob != null) {
            refreshJob!!.cancel(null)
        }

        // Get the main activity
        val activity = activityRef.get()

        // Start an asynchronous job to update the UI
        refreshJob = activity?.let {
            // Null when the activity is gone, so refreshJob becomes null and no job starts.
            it.lifecycleScope.launch { showNext(it) }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun onStart(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Once cleared, later refresh calls start no job.
        activityRef.clear()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Do nothing
    }

    /**
     * Shows the first pending tip whose view is on screen, unless a tip is showing.
     */
    private suspend fun showNext(activity: BaseActivity) {
        // Lets the views of the current screen get attached and laid out first.
        delay(100L)
        if (currentTip != null) return
        val helper = activity.lifecycleHelper
        for (key in tips) {
            val tip = helper.pending[key] ?: continue
            if (AppState.shownTipKeys.contains(key)) continue
            val target = activity.findViewById<View>(tip.targetId)
            if (target == null || !target.isShown) continue
            // Set once shown: a refresh that cancels this job during the show's delay leaves no
            // half-shown tip behind.
            tip.show(activity, helper)
            currentTip = tip
            return
        }
    }
}
