package app.ui

import app.ecu.BaseActivity
import app.prefs.AppState
import com.pelderex.vespadiag.ui.widgets.ToolTip
import com.pelderex.vespadiag.ui.widgets.ToolTipMgr

/**
 * The activity's one-time tips: each added tip shows once, one at a time, until clicked.
 */
class ActivityHelper(activity: BaseActivity) {
    /** Shows the pending tips in turn. */
    val manager = ToolTipMgr(activity)

    /** Tips by key, in the order added. */
    val pending = LinkedHashMap<String, ToolTip>()

    /**
     * Adds a tip pointing at the view viewId, unless the tip with this key was dismissed before.
     * flags: see TooltipShowTask (low byte side, second byte arrow).
     */
    fun addTip(viewId: Int, flags: Int, key: String, text: String) {
        if (AppState.shownTipKeys.contains(key) || pending.containsKey(key)) return
        pending[key] = ToolTip(key, viewId, flags, text)
        manager.tips.add(key)
        manager.refresh()
    }
}
