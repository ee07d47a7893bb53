package app.ecu

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.CoroutineScope

/**
 * Recover (BINs tab, after a failed write): closes a broken download on the ECU and resets it, so
 * that a new (slow) write can start. Pro only, like the write.
 */
class RecoveryRoutine(private val frag: BinFragment) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val act = frag.requireActivity() as ActMain
        if (!act.runConnectionTest(true, true, 0, false)) return
        val link = frag.currentDevice() ?: return
        try {
            frag.showBusy("Recovering", true, null)
            act.setPolling(false)
            EcuFileService.recover(link)
            frag.refreshDtcs()
            MaterialAlertDialogBuilder(act)
                .setCancelable(true)
                .setMessage("Recover done")
                .setPositiveButton("Close", null)
                .show()
        } catch (t: Throwable) {
            frag.reportError(t)
        } finally {
            act.setPolling(true)
            frag.showBusy(null, true, null)
        }
    }
}
