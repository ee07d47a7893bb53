/*
 * Launches a lifecycle-scoped coroutine that checks the connection, reads profile info over the
 * fragment's link, stores it on the host activity and shows its description in a cancelable
 * dialog. The host's polling is never paused. The callback runs directly after a failed
 * connection, a missing link or a thrown error; otherwise it goes to the dialog's dismiss and
 * cancel actions.
 */
package app.ecu

import app.billing.CancelAction
import app.billing.DismissAction
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.launch

fun BaseFragment.readEcuInfo(reportErrors: Boolean, onComplete: (() -> Unit)?) = lifecycleScope.launch {
    var busy = false
    try {
        val host = requireActivity() as ActMain
        // Here a null result from connectAndVerify is taken as success.
        val connected = if (reportErrors) host.runConnectionTest(false, false, 2, false) else host.connectAndVerify(false, true) == null
        if (!connected) { onComplete?.invoke(); return@launch }
        val link = dtcSource ?: run { onComplete?.invoke(); return@launch }
        busy = true
        showBusy("Reading ECU info", true)
        val report = ProfileInfo(null, null)
        report.fetchAndReport(link)
        val text = EcuInfo.describe(report)
        // Stored only after describe returns, so a failure while describing leaves the previous
        // ecuInfo in place.
        host.ecuInfo = report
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
        if (busy) showBusy(null, true)
    }
}
