package app.ecu3

import app.ecu.EcuInfo
import app.ecu.PartInfo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

fun ActMainSuspendOwner.readEcuDump(reportErrors: Boolean, onComplete: ActionTask?) = wayScope.launch {
    var busy = false
    try {
        val connected = if (reportErrors) host().ensureConnected(false, false, 1, false) else host().checkReady(true) == null
        if (!connected) {
            return@launch
        }
        // Execute with connected device
        val link = deviceLink() ?: return@launch
        // Marks that showBusy was called, so the finally block clears the indicator only after
        // this point.
        busy = true
        showBusy("Reading ECU info", true)
        val report = PartInfo()
        host().awaitIdle(false)
        report.fetchPartInfo(link)
        host().lastInfo = report
        val text = EcuInfo.describe(report)
        MaterialAlertDialogBuilder(host()).apply {
            setCancelable(true)
            setMessage(text)
            setPositiveButton("Close", null)
        }.show()
    } catch (e: Throwable) {
        if (reportErrors) reportError(e)
        onComplete?.run()
    } finally {
        // Runs on every exit, including the early returns before awaitIdle(false); only the busy
        // indicator is guarded by the flag.
        host().awaitIdle(true)
        if (busy) showBusy(null,true)
    }
}
