package com.pelderex.vespadiag.ui.widgets

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.ecu.BaseActivity
import app.prefs.AppState
import app.ui.ActivityHelper
import app.ui.TooltipShowTask
import app.util.AppHolder
import com.pelderex.lib.widgets.MyTextView
import com.pelderex.vespadiag.R
import kotlinx.coroutines.launch
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.HashSet

/**
 * Lifecycle aware tip managed by the [ToolTipMgr].
 *
 * The tip view is removed when it is clicked or when the lifecycle owner is destroyed.
 */
@SuppressLint("SetTextI18n")
class ToolTip(
    /** Stored in AppState.shownTipKeys once dismissed, so the tip shows once. */
    val key: String,
    /** The view the tip points at. */
    val targetId: Int,
    /** Low byte: side of the target and arrow shape, second byte: arrow direction (see TooltipShowTask). */
    val flags: Int,
    val text: String
) : DefaultLifecycleObserver, View.OnClickListener, View.OnLayoutChangeListener {

    /**
     * Weak references, so the tip keeps neither the activity nor its views alive.
     */
    var tipView: WeakReference<MyTextView> = WeakReference(null)
    var activityRef: WeakReference<BaseActivity> = WeakReference(null)
    var holder: WeakReference<ActivityHelper> = WeakReference(null)

    override fun onResume(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun onPause(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun onStart(owner: LifecycleOwner) {
        // Do nothing
    }

    override fun onDestroy(owner: LifecycleOwner) {
        cleanup()
    }

    /**
     * Builds the bubble in activity (after a short delay) and places it once laid out.
     */
    suspend fun show(activity: BaseActivity, helper: ActivityHelper) {
        activityRef = WeakReference(activity)
        holder = WeakReference(helper)
        shownTips.add(activityRef)
        activity.lifecycle.addObserver(this)
        TooltipShowTask(this, activity, R.id.coordinator_layout).show()
    }

    /**
     * Moves the bubble next to the target, as flags say, within the bubble's parent, and shows it.
     */
    private fun place() {
        val tip = tipView.get() ?: return
        val parent = tip.parent as? ViewGroup ?: return
        val target = activityRef.get()?.findViewById<View>(targetId) ?: return
        if (tip.width == 0 || !target.isShown) return
        val parentAt = IntArray(2)
        val targetAt = IntArray(2)
        parent.getLocationInWindow(parentAt)
        target.getLocationInWindow(targetAt)
        val left = (targetAt[0] - parentAt[0]).toFloat()
        val top = (targetAt[1] - parentAt[1]).toFloat()
        val centerX = left + target.width / 2f
        val centerY = top + target.height / 2f
        val side = flags and 255
        val vertical = flags and 0xff00
        val arrow = when (vertical) {
            256 -> "v"
            1024 -> "^"
            else -> "*"
        }
        val paint = tip.paint
        var x = when (side) {
            1 -> left - tip.width
            8 -> left + target.width
            2 -> centerX - (tip.paddingLeft + paint.measureText(" ") + paint.measureText(arrow) / 2)
            16 -> centerX - tip.width + (tip.paddingRight + paint.measureText(" ") + paint.measureText(arrow) / 2)
            else -> centerX - tip.width / 2f
        }
        var y = when {
            side == 1 || side == 8 || vertical == 512 -> centerY - tip.height / 2f
            vertical == 256 -> top - tip.height
            else -> top + target.height
        }
        x = x.coerceIn(0f, maxOf(0f, (parent.width - tip.width).toFloat()))
        y = y.coerceIn(0f, maxOf(0f, (parent.height - tip.height).toFloat()))
        tip.translationX = x - tip.left
        tip.translationY = y - tip.top
        tip.visibility = View.VISIBLE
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
        AppHolder.primaryTask.launch {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                tipView.get()?.requestLayout()
            }
            place()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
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
            // The set is stored as one comma-joined string under "shown", e.g. {"connect","x"}
            // becomes "connect,x", in no fixed order.
            AppState.shownTipKeys.add(key)
            val editor: SharedPreferences.Editor = AppState.prefs.edit()
            editor.putString("shown", AppState.shownTipKeys.joinToString(","))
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
        localActivity?.lifecycle?.removeObserver(this)
        val localTipView = tipView.get()
        val localHolder = holder.get()
        // Keeps the holder from pointing at a tip that is being removed.
        if (localHolder != null) localHolder.manager.currentTip = null
        // Reference does not override equals, so only this exact reference object is removed.
        shownTips.remove(activityRef)
        activityRef.clear()
        holder.clear()
        tipView.clear()
        localTipView?.let {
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
