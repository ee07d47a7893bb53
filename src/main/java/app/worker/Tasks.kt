package app.worker

import android.app.Activity
import android.app.Dialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Closing of dialogs and dialog fragments at the end of their owners' lives, without throwing when
 * the window or the state is already gone.
 */
object Tasks {
    /**
     * Closes a Dialog or a DialogFragment; anything else and null are ignored.
     */
    @JvmStatic
    fun dismiss(target: Any?) {
        try {
            when (target) {
                is DialogFragment -> if (target.isAdded) target.dismissAllowingStateLoss()
                is Dialog -> if (target.isShowing) target.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            // the window was already detached
        } catch (e: IllegalStateException) {
            // the fragment manager is already gone
        }
    }

    /**
     * Called from a dialog fragment's onDestroyView: a retained fragment's dialog must not send
     * its dismiss message, or the dialog closes with the view on a configuration change.
     */
    @JvmStatic
    fun detach(fragment: DialogFragment) {
        @Suppress("DEPRECATION")
        if (fragment.retainInstance) fragment.dialog?.setDismissMessage(null)
    }

    /**
     * Called from a fragment's onDestroy: closes the dialog fragments it opened.
     */
    @JvmStatic
    fun release(fragment: Fragment) {
        if (!fragment.isAdded) return
        for (child in fragment.childFragmentManager.fragments) dismiss(child as? DialogFragment)
    }

    /**
     * Called from an activity's onDestroy: closes the dialog fragments it opened.
     */
    @JvmStatic
    fun clearActivity(activity: Activity) {
        if (activity !is FragmentActivity) return
        for (child in activity.supportFragmentManager.fragments) dismiss(child as? DialogFragment)
    }
}
