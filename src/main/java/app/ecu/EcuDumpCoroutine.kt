/*
 * Launches a lifecycle-scoped coroutine that checks the device connection, pauses the host's
 * polling, reads part info over the fragment's link, stores it on the host activity and shows its
 * description in a cancelable dialog. The callback runs directly after a failed connection, a
 * missing link or any thrown error. Otherwise it is handed to the dialog's dismiss and cancel
 * actions.
 */
package app.ecu

import androidx.lifecycle.lifecycleScope
import app.billing.CancelAction
import app.billing.DismissAction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.launch

fun BaseFragment.readEcuDump(reportErrors: Boolean, onComplete: (() -> Unit)?) = lifecycleScope.launch {
    var busy = false
    val host = requireActivity() as ActMain
    try {
        // With reportErrors set, the full connection test runs; otherwise the readiness check
        // counts as connected only when it returns null.
        val connected = if (reportErrors) host.runConnectionTest(false, false, 1, false) else host.checkCanableReady(true) == null
        if (!connected) {
            onComplete?.invoke()
            return@launch
        }
        // Execute with connected device
        val link = dtcSource ?: run { onComplete?.invoke(); return@launch }
        busy = true
        showBusy("Reading ECU info", true)
        val report = PartInfo()
        host.setPolling(false)
        report.fetchPartInfo(link)
        host.ecuInfo = report
        val text = EcuInfo.describe(report)
        MaterialAlertDialogBuilder(host).apply {
            setCancelable(true)
            setMessage(text)
            setPositiveButton("Close", null)
            setOnDismissListener(DismissAction(1, onComplete))
            setOnCancelListener(CancelAction(1, onComplete))
        }.show()
    } catch (e: Throwable) {
        if (reportErrors) reportError(e)
        onComplete?.invoke()
    } finally {
        // Runs on every exit, including the early returns before setPolling(false); only the busy
        // indicator is guarded by the flag.
        host.setPolling(true)
        if (busy) showBusy(null,true)
    }
}
