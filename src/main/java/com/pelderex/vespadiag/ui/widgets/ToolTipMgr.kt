package com.pelderex.vespadiag.ui.widgets

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.I_2
import androidx.lifecycle.LifecycleOwner
import com.pelderex.vespadiag.ui.ActMain
import common.AppPrefs
import coroutine.CoroutineLauncher
import coroutine.LaunchedJob
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Lifecycle aware object that handles displaying tips on the main activity.
 */
class ToolTipMgr(activity: ActMain) : DefaultLifecycleObserver {

    /** Tip currently shown */
    var currentTip: ToolTip? = null
    var refreshJob: LaunchedJob? = null
    var activityRef: WeakReference<ActMain> = WeakReference(null)
    val tips = ArrayList<String>()

    init {
        // Save off the main activity and register for lifecycle events
        activityRef = WeakReference(activity)
        activity.y.a(this)
    }
    /**
     * Tips already recorded in shownTipKeys are dropped every time this runs.
     */
    override fun a(owner: LifecycleOwner) {
        // Drop the tips that have already been shown
        for (shown in AppPrefs.shownTipKeys) {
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

    override fun b(owner: LifecycleOwner) {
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
        val mgr = activityRef.get()

        // Start an asynchronous job to update the UI
        refreshJob = mgr?.let {
            // Null when the activity is gone, so refreshJob becomes null and no job starts.
            CoroutineLauncher.launch(I_2.b(it), null, { }, 3)
        }
    }

    override fun g(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun h(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun j(owner: LifecycleOwner) {
        // Once cleared, later refresh calls start no job.
        activityRef.clear()
    }

    override fun p(owner: LifecycleOwner) {
        // Do nothing
    }
}
