/*
 * A base fragment for the pager's screens that keeps each page's useObd checkbox in step with the
 * host ActMain and passes busy, error and DTC refresh requests to that activity. On start it may
 * attach an insets listener to a padMe view. On resume it re-syncs the checkbox and then asks the
 * activity to disable buttons inside the fragment's view. Ticking the checkbox writes the flag to
 * the activity and re-syncs every fragment the pager adapter holds, so all pages show the same
 * state.
 */
package app.ecu

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import app.common.AppActionCoroutine
import app.background.BackgroundCoroutine
import insets.InsetsHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.device.DeviceLink
import app.billing.ProState
import app.worker.Tasks

abstract class BaseFragment : Fragment(), CompoundButton.OnCheckedChangeListener {

    override fun onDestroy() {
        Tasks.release(this)
        super.onDestroy()
    }

    /**
     * Final, so subclasses cannot replace the insets setup.
     */
    final override fun onStart() {
        super.onStart()

        // A null licensed value counts as false, and insets are only handled on API levels above
        // Q.
        if ((ProState.licensed.value ?: false) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            view?.findViewById<View?>(R.id.padMe)?.let { padMe ->
                ViewCompat.setOnApplyWindowInsetsListener(padMe, InsetsHandler(17))
                // Requests a dispatch now, so the new listener runs without waiting for the next
                // insets change.
                ViewCompat.requestApplyInsets(padMe)
            }

    }

    open fun onReady() {
    }

    override fun onResume() {
        super.onResume()
        // The checkbox is synced before the activity disables buttons in the same view tree.
        syncCheckBox()
        (view as ViewGroup?)?.let { v->
            (requireActivity() as ActMain).disableButtons(v)
        }
    }

    /** sync the UI checkbox */
    open fun syncCheckBox() {
        (view as ViewGroup?)?.let { v->
            (v.findViewById<View?>(R.id.useObd) as CheckBox?)?.let { cb->
                cb.setOnCheckedChangeListener(null)
                // The listener is cleared first so this programmatic change does not reach
                // onCheckedChanged, which would re-sync every fragment again.
                cb.isChecked = isUseObd
                cb.setOnCheckedChangeListener(this)
            }
        }
    }

    /** start a progress/blocker */
    fun showBusy(status: String?, allowBack: Boolean, runnable: Runnable? = null) = (activity as ActMain?)?.showProgressMessage(status, allowBack, runnable)
    /** report an error */
    fun reportError(throwable: Throwable) { (activity as ActMain?)?.let { act -> act.lifecycleScope.launch(block = AppActionCoroutine(act, throwable, null, 11) as suspend CoroutineScope.() -> Unit) } }
    /**
     * Launched in the activity's lifecycleScope; nothing happens once the fragment is detached and
     * activity is null.
     */
    fun refreshDtcs() { (activity as ActMain?)?.let { act -> act.lifecycleScope.launch(block = BackgroundCoroutine(act, null, 3) as suspend CoroutineScope.() -> Unit) } }

    /** the activity's current DTC source */
    val dtcSource: DeviceLink? get() = (activity as ActMain?)?.link
    /** whether OBD use is selected */
    val isUseObd: Boolean get() = (activity as ActMain?)?.useObd == true

    /**
     * Handles only the useObd checkbox; other buttons wired to this listener are ignored.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            // Every fragment, including this one, reads isUseObd back after the flag is written.
            // Each adapter entry is cast to BaseFragment, so each pager page must extend this
            // class.
            R.id.useObd -> {
                (activity as ActMain?)?.useObd = isChecked

                // update all frags
                (requireActivity() as ActMain).binding.let { binding ->
                    binding.pager.let { pager ->
                        (pager.adapter as PagerFragmentAdapter?)?.fragmentsByPosition?.let { frags ->
                            for (i in 0 until frags.size()) {
                                (frags.valueAt(i) as BaseFragment).syncCheckBox()
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** show some activity [status] */
        @JvmStatic
        fun showStatus(frag: BaseFragment, status: String, delay: Int) {
            // Shows the status as a busy message the user can leave with Back.
            frag.showBusy(status, true, null)
        }
    }

}
