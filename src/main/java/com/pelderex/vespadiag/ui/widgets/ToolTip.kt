package com.pelderex.vespadiag.ui.widgets

import activity.BaseActivity
import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.internal.measurement.g1
import com.pelderex.vespadiag.R
import common.AppPrefs
import coroutine.CoroutineLauncher
import widgetkit.TipHolder
import widgetkit.TipView
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.HashSet

/**
 * Lifecycle aware tip managed by the [ToolTipMgr].
 *
 * The tip view is removed when it is clicked or when the lifecycle owner is destroyed.
 */
@SuppressLint("SetTextI18n")
class ToolTip : DefaultLifecycleObserver, View.OnClickListener, View.OnLayoutChangeListener {

    /**
     * Weak references, so the tip keeps neither the activity nor its views alive.
     */
    lateinit var tipAnchor: WeakReference<TipView>
    lateinit var activityRef: WeakReference<BaseActivity>
    lateinit var holder: WeakReference<TipHolder>

    override fun a(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun b(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun g(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun h(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun j(owner: LifecycleOwner) {
        cleanup()
    }

    override fun onClick(view: View?) {
        if (view == null) return
        dismiss(true, true)
    }

    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int, right: Int, bottom: Int,
        oldLeft: Int,
        oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // A layout request is made only when the bounds really changed, so a pass that leaves them
        // the same does not start another one.
        CoroutineLauncher.launch(g1.D(), null, {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                tipAnchor.get()?.requestLayout()
            }
        }, 3)
    }

    override fun p(owner: LifecycleOwner) {
        // Do nothing
    }

    /**
     * Dismisses the tip optionally setting it to not show again. If set to not show again, forces
     * persisting the shown tips string list.
     *
     * @param andDoNotShow True to persist this tip in the shown tips string set
     * @param holderNeedsUpdate Should the holder be notified of a cleanup
     */
    fun dismiss(andDoNotShow: Boolean, holderNeedsUpdate: Boolean) {
        if (andDoNotShow) {
            // The key is always "cable". The set is stored as one comma-joined string under
            // "shown", e.g. {"cable","x"} becomes "cable,x", in no fixed order.
            AppPrefs.shownTipKeys.add("cable")
            val editor: SharedPreferences.Editor = AppPrefs.tipPrefs.edit()
            editor.putString("shown", AppPrefs.shownTipKeys.joinToString(","))
            editor.apply()
        }
        // Read before cleanup because cleanup clears holder.
        val localHolder = holder.get()
        cleanup()
        // Callers that refresh on their own afterwards pass false to skip this refresh.
        if (holderNeedsUpdate && localHolder != null) localHolder.manager.refresh()
    }

    fun cleanup() {
        val localActivity = activityRef.get()
        val localTipAnchor = tipAnchor.get()
        val localHolder = holder.get()
        // Keeps the holder from pointing at a tip that is being removed.
        if (localHolder != null) localHolder.manager.currentTip = null
        // Reference does not override equals, so only this exact reference object is removed.
        shownTips.remove(activityRef)
        activityRef.clear()
        holder.clear()
        tipAnchor.clear()
        localTipAnchor?.let {
            it.removeOnLayoutChangeListener(this)
            it.setOnClickListener(null)
            (it.parent as ViewGroup).removeView(it)
        }
        // The listener may also be registered on the coordinator layout, so it is detached there
        // too.
        localActivity?.findViewById<View?>(R.id.coordinator_layout)?.let {
            it.removeOnLayoutChangeListener(this)
        }
    }
    override fun toString(): String {
        return "Required cable"
    }

    companion object {
        /** Shared set of the activity references of the tips */
        val shownTips = HashSet<Reference<*>>()
    }
}
