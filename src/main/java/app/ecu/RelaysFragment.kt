/*
 * Shows a screen of actuator test buttons and turns each tap into a test request. onClick maps the
 * tapped view's id to a command id, a run time in milliseconds and an engine-check flag, then
 * sendCommand runs a ConfirmClearJob in a coroutine. The view binding is held only while the view
 * exists. syncCheckBox shows one of two button groups depending on the inherited isUseObd flag.
 */
package app.ecu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.pelderex.vespadiag.databinding.RelaysBinding
import com.pelderex.vespadiag.R
import kotlinx.coroutines.launch

class RelaysFragment : BaseFragment(), View.OnClickListener {
    /**
     * Non-null only between onCreateView and onDestroyView; the other methods use safe calls, so
     * they do nothing once the view is gone.
     */
    private var binding: RelaysBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment itself listens to all twelve buttons, so every tap ends up in onClick.
        binding =
            RelaysBinding.inflate(inflater, container, false).apply {
                fan.setOnClickListener(this@RelaysFragment)
                headlight.setOnClickListener(this@RelaysFragment)
                fuelPump.setOnClickListener(this@RelaysFragment)
                injector1.setOnClickListener(this@RelaysFragment)
                injector2.setOnClickListener(this@RelaysFragment)
                coil1.setOnClickListener(this@RelaysFragment)
                coil2.setOnClickListener(this@RelaysFragment)
                lambda1.setOnClickListener(this@RelaysFragment)
                lambda2.setOnClickListener(this@RelaysFragment)
                mil.setOnClickListener(this@RelaysFragment)
                canister.setOnClickListener(this@RelaysFragment)
                idleStep.setOnClickListener(this@RelaysFragment)
            }
        return binding?.root
    }
    
    override fun onDestroyView() {
        // Dropping the binding keeps the destroyed view hierarchy from being held while the
        // fragment instance lives on.
        binding = null
        super.onDestroyView()
    }
    
    override fun syncCheckBox() {
        super.syncCheckBox()
        binding?.run {
            buttons2.visibility = if (isUseObd) View.VISIBLE else View.GONE
            // Exactly one of buttons2 and buttons3 is visible at a time, chosen by the same
            // isUseObd check.
            buttons3.visibility = if (!isUseObd) View.VISIBLE else View.GONE
        }
    }

    // Starts an actuator test; with engineCheck the engine must be stopped (ConfirmClearJob).
    fun sendCommand(id: Int, processingTimeMs: Long, engineCheck: Boolean) =
        lifecycleScope.launch {
            ConfirmClearJob(this@RelaysFragment, engineCheck, id, processingTimeMs).run()
        }

    override fun onClick(view: View?) {
        // For example, a fuelPump tap sends 0x5005 with 31000 ms and the engine check, while a fan
        // tap sends 0x507A with 5000 ms and no check. A null view or any other id does nothing.
        when (view?.id) {
            R.id.fan -> sendCommand(0x507A, 5000L, false)
            R.id.headlight -> sendCommand(0x500C, 5000L, false)
            R.id.fuelPump -> sendCommand(0x5005, 31000L, true)
            R.id.injector1 -> sendCommand(0x5008, 5000L, true)
            R.id.injector2 -> sendCommand(0x5009, 5000L, true)
            R.id.lambda1 -> sendCommand(0x5007, 10000L, true)
            R.id.lambda2 -> sendCommand(0x5012, 5000L, true)
            R.id.coil1 -> sendCommand(0x5002, 5000L, true)
            R.id.coil2 -> sendCommand(0x5003, 5000L, true)
            R.id.mil -> sendCommand(0x5011, 10000L, false)
            R.id.canister -> sendCommand(0x507D, 5000L, true)
            R.id.idleStep -> sendCommand(0x5004, 5000L, true)
            else -> Unit
        }
    }
}
