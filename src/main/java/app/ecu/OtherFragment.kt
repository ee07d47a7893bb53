/*
 * Shows a screen of diagnostic buttons and sends their commands through lifecycleScope coroutines.
 * onCreateView inflates the layout and checks that every required child exists, failing with a
 * NullPointerException that names the missing resource. It then builds FrgotherBinding and
 * registers this fragment as the click listener of each button. onClick dispatches by view id. ASR
 * status is refreshed on resume and in onReady, but only while resumed, with a view, and with OBD
 * off. binding is null outside the view's lifetime, so every reader must check it, as syncCheckBox
 * and refreshStatus do.
 */
package app.ecu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.background.readAsrStatus
import app.background.readDashboardVersion
import app.device.DeviceLink
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.pelderex.lib.widgets.MyMaterialButton
import com.pelderex.lib.widgets.MyTextView
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.databinding.FrgotherBinding
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OtherFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    var binding: FrgotherBinding? = null
    var dataBytes: ByteArray? = null

    // Sends 0x3E (up to three tries), then 0x10 0x01.
    suspend fun startSession(link: DeviceLink) {
        (requireActivity() as ActMain).setPolling(false)
        // sendWithRetry swallows its failures, so the 0x10 0x01 request is still sent after three
        // failed 0x3E tries.
        sendWithRetry(link)
        sendRequest(link, byteArrayOf(16, 1))
    }

    /**
     * Every raw request from this fragment goes out with the same fixed arguments and a 3000 ms
     * timeout.
     */
    suspend fun sendRequest(link: DeviceLink, data: ByteArray) = link.sendRaw(2019, 2027, data, false, false, 3000L)

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.frgother, container, false)
        // Each lookup throws at once if its view is absent, so later code can use these values
        // without null checks.
        val asr1off = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.asr1off)
            ?: throw missingView(view, R.id.asr1off)
        val asr1on = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.asr1on)
            ?: throw missingView(view, R.id.asr1on)
        val asr1status = ViewBindings.findChildViewById<MyTextView>(view, R.id.asr1status)
            ?: throw missingView(view, R.id.asr1status)
        val asr2off = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.asr2off)
            ?: throw missingView(view, R.id.asr2off)
        val asr2on = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.asr2on)
            ?: throw missingView(view, R.id.asr2on)
        val asr2status = ViewBindings.findChildViewById<MyTextView>(view, R.id.asr2status)
            ?: throw missingView(view, R.id.asr2status)
        // buttons1, buttons3, padMe and useObd are only checked for presence and are not passed to
        // FrgotherBinding.
        ViewBindings.findChildViewById<MaterialCardView>(view, R.id.buttons1)
            ?: throw missingView(view, R.id.buttons1)
        val buttons2 = ViewBindings.findChildViewById<MaterialCardView>(view, R.id.buttons2)
            ?: throw missingView(view, R.id.buttons2)
        ViewBindings.findChildViewById<MaterialCardView>(view, R.id.buttons3)
            ?: throw missingView(view, R.id.buttons3)
        val ecuInfo = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.ecuInfo)
            ?: throw missingView(view, R.id.ecuInfo)
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.padMe)
            ?: throw missingView(view, R.id.padMe)
        val resetAdaptive = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.resetAdaptive)
            ?: throw missingView(view, R.id.resetAdaptive)
        val tftDTCclear = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.tftDTCclear)
            ?: throw missingView(view, R.id.tftDTCclear)
        val tftDTCread = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.tftDTCread)
            ?: throw missingView(view, R.id.tftDTCread)
        val tftVer = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.tftVer)
            ?: throw missingView(view, R.id.tftVer)
        val tps = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.tps)
            ?: throw missingView(view, R.id.tps)
        ViewBindings.findChildViewById<MaterialCheckBox>(view, R.id.useObd)
            ?: throw missingView(view, R.id.useObd)
        val writeVin = ViewBindings.findChildViewById<MyMaterialButton>(view, R.id.writeVin)
            ?: throw missingView(view, R.id.writeVin)
        // The layout root must be a ScrollView, or this cast throws ClassCastException.
        val scrollRoot = view as ScrollView
        this.binding = FrgotherBinding(
            scrollRoot,
            asr1off,
            asr1on,
            asr1status,
            asr2off,
            asr2on,
            asr2status,
            buttons2,
            ecuInfo,
            resetAdaptive,
            tftDTCclear,
            tftDTCread,
            tftVer,
            tps,
            writeVin
        )
        // All eleven buttons share this fragment as their listener, and onClick tells them apart
        // by id.
        resetAdaptive.setOnClickListener(this)
        asr1on.setOnClickListener(this)
        asr1off.setOnClickListener(this)
        asr2on.setOnClickListener(this)
        asr2off.setOnClickListener(this)
        ecuInfo.setOnClickListener(this)
        writeVin.setOnClickListener(this)
        tps.setOnClickListener(this)
        tftVer.setOnClickListener(this)
        tftDTCread.setOnClickListener(this)
        tftDTCclear.setOnClickListener(this)
        return scrollRoot
    }

    /**
     * getResourceName gives the full package:type/name form, so the message identifies the exact
     * view.
     */
    private fun missingView(view: View, id: Int): NullPointerException =
        NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

    public override fun onDestroyView() {
        // Clearing the reference lets the destroyed view hierarchy be collected and makes later
        // callbacks see null.
        this.binding = null
        super.onDestroyView()
    }

    public override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    public override fun syncCheckBox() {
        super.syncCheckBox()
        val binding = this.binding
        // buttons2 shows only when OBD is not in use.
        if (binding != null) {
            binding.buttons2.visibility = if (!isUseObd) View.VISIBLE else View.GONE
        }
    }

    public override fun onReady() {
        refreshStatus()
    }

    fun refreshStatus() {
        // All three checks are needed: a status read while paused, after the view is gone, or with
        // OBD selected is skipped.
        if (isResumed && this.binding != null && !isUseObd) {
            lifecycleScope.launch {
                readAsrStatus(this@OtherFragment)
            }
        }
    }

    /**
     * A null argument leaves that ASR slot out of the call; the buttons always set exactly one of
     * the two.
     */
    fun sendAsrCommand(asr1: Byte?, asr2: Byte?) {
        lifecycleScope.launch {
            sendCommand(this@OtherFragment, asr1, asr2)
        }
    }

    fun readEcuInfo(reportErrors: Boolean, onComplete: (() -> Unit)?) {
        // With OBD on, the dump path runs instead of the regular info read.
        if (isUseObd) {
            readEcuDump(reportErrors, onComplete)
        } else {
            // the BaseFragment extension in EcuInfoCoroutine.kt, not this member
            (this as BaseFragment).readEcuInfo(reportErrors, onComplete)
        }
    }

    suspend fun sendWithRetry(link: DeviceLink) {
        // Tries 0, 1 and 2 each get 3000 ms. Three failures cost up to about 3 × 3000 + 3 × 333
        // ms, then the loop ends without throwing.
        for (i in 0 until 3) {
            try {
                link.send(byteArrayOf(62), 3000L)
                return
            } catch (e: Throwable) {
                // pause briefly before the next try
                delay(333L)
            }
        }
    }

    override fun onClick(view: View?) {
        // A null view is ignored, so a click with no source does nothing.
        if (view == null) return
        val id = view.id
        if (id == R.id.resetAdaptive) {
            // Each action runs in its own coroutine, which is cancelled along with the fragment's
            // lifecycle.
            lifecycleScope.launch {
                runReset()
            }
        } else if (id == R.id.asr1on) {
            // In each on/off pair, on sends 0xAA and off sends 0xFF, in the slot for that ASR.
            sendAsrCommand(0xAA.toByte(), null)
        } else if (id == R.id.asr1off) {
            sendAsrCommand(0xFF.toByte(), null)
        } else if (id == R.id.asr2on) {
            sendAsrCommand(null, 0xAA.toByte())
        } else if (id == R.id.asr2off) {
            sendAsrCommand(null, 0xFF.toByte())
        } else if (id == R.id.ecuInfo) {
            // Errors are reported and there is no completion callback.
            readEcuInfo(true, null)
        } else if (id == R.id.writeVin) {
            // The writeVin button runs readResponse, and the tps button below runs
            // confirmEepromBackup.
            lifecycleScope.launch {
                readResponse()
            }
        } else if (id == R.id.tps) {
            lifecycleScope.launch {
                confirmEepromBackup()
            }
        } else if (id == R.id.tftVer) {
            lifecycleScope.launch {
                readDashboardVersion(this@OtherFragment)
            }
        } else if (id == R.id.tftDTCread) {
            lifecycleScope.launch {
                readDtcs()
            }
        } else if (id == R.id.tftDTCclear) {
            lifecycleScope.launch {
                clearDtcs()
            }
        }
    }
}
