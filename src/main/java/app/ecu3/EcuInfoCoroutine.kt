package app.ecu3

import app.ecu.EcuInfo
import app.ecu.ProfileInfo
import app.billing.CancelAction
import app.billing.DismissAction
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

fun ActMainSuspendOwner.readEcuInfo(reportErrors: Boolean, onComplete: ActionTask?) = wayScope.launch {
    var busy = false
    try {
        val connected = if (reportErrors) host().ensureConnected(false, false, 2, false) else host().prepare(false, true) == null
        if (!connected) return@launch
        val link = deviceLink() ?: return@launch
        // Set just before showBusy so the finally block clears the indicator only when it was
        // shown; the early returns above leave it alone.
        busy = true
        showBusy("Reading ECU info", true)
        val report = ProfileInfo(null, null)
        report.fetchAndReport(link)
        val text = EcuInfo.describe(report)
        host().lastInfo = report
        MaterialAlertDialogBuilder(host()).apply {
            setCancelable(true)
            setMessage(text)
            setPositiveButton("Close", null)
            setOnDismissListener(DismissAction(1, onComplete))
            setOnCancelListener(CancelAction(1, onComplete))
        }.show()
    } catch (e: Throwable) {
        if (reportErrors) reportError(e)
        // On success the dialog's dismiss or cancel listener runs onComplete; here it runs whether
        // or not the error is shown.
        onComplete?.run()
    } finally {
        if (busy) showBusy(null, true)
    }
}
