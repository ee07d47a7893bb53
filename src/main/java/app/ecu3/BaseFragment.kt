package app.ecu3

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import callbacks.CallbackRunnable
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import androidx.lifecycle.AppActionCoroutine
import app.background.BackgroundCoroutine
import kotlinx.coroutines.launch
import app.device.DeviceLink
import app.billing.ProState
import app.worker.Tasks

abstract class BaseFragment : g1.v_2(), CompoundButton.OnCheckedChangeListener {

    override fun F() {
        Tasks.release(this)
        d0 = true
    }

    final override fun L() {
        d0 = true

        // A null pro state counts as disabled; insets padding applies only above Android Q.
        if (((ProState.enabled.d() as Boolean?) ?: false) && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
            f0?.findViewById<View?>(R.id.padMe)?.let { padMe ->
                val padMeInsets = CallbackRunnable(17, this)
                s0.g0_2.c(padMe, padMeInsets)
            }

    }

    open fun onReady() {
    }

    final override fun N() {
        syncCheckBox()
        (f0 as ViewGroup?)?.let { v->
            (Q() as ActMain).bindViews(v)
        }
    }

    /** sync the UI checkbox */
    open fun syncCheckBox() {
        (f0 as ViewGroup?)?.let { v->
            (v.findViewById<View?>(R.id.useObd) as CheckBox?)?.let { cb->
                cb.setOnCheckedChangeListener(null)
                // The listener is detached first so this programmatic change does not fire
                // onCheckedChanged, which would re-sync every fragment again.
                cb.isChecked = isUseObd
                cb.setOnCheckedChangeListener(this)
            }
        }
    }

    /** start a progress/blocker */
    fun showBusy(status: String?, allowBack: Boolean, runnable: Runnable?) = (j() as ActMain?)?.showProgressMessage(status, allowBack, runnable)
    /** report an error */
    fun reportError(throwable: Throwable) { (j() as ActMain?)?.let { act -> act.lifecycleScope.launch(block = AppActionCoroutine(act, throwable)) } }
    /**
     * Runs in the activity's lifecycle scope, and does nothing if the fragment is detached.
     */
    fun refreshDtcs() { (j() as ActMain?)?.let { act -> act.lifecycleScope.launch(block = BackgroundCoroutine(act)) } }

    /** the activity's current DTC source */
    val dtcSource: DeviceLink? get() = (j() as ActMain?)?.deviceLink
    /** whether OBD use is selected */
    val isUseObd: Boolean get() = (j() as ActMain?)?.useObd == true

    /**
     * Stores the choice on the activity, then re-syncs every pager fragment, this one included, so
     * all checkboxes match.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.useObd -> {
                (j() as ActMain?)?.useObd = isChecked

                // update all frags
                (Q() as ActMain).binding!!.let { pager ->
                    (pager.E as ViewPager2).let { vp2 ->
                        (vp2.adapter as PagerFragmentAdapter?)?.fragmentsByPosition?.let { frags ->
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
            frag.showBusy(status, true, null)
        }
    }

}
