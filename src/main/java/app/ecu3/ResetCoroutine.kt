package app.ecu3

import com.pelderex.vespadiag.ui.ActMain
import dialog.AlertDialogBuilder

private suspend fun OtherFragment.runReset() {
    try {
        if ((mainActivity as ActMain).confirmConnected(false, false, 2, false)) {
            deviceLink?.let { link ->
                showBusy("Resetting", true, null)
                link.sendChecked(ByteArray(0), Long.MAX_VALUE)
                refreshDtcs()
            }
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
    }
}

private suspend fun OtherFragment.confirmEepromBackup() {
    val main = mainActivity as ActMain
    val ok = main.confirmConnected(true, false, 2, true)
    if (ok) {
        AlertDialogBuilder(mainActivity as ActMain).apply {
            setCancelable(true)
            setMessage("DANGER!\n\nPiaggio says not to do this command.\n\nBackup your eeprom before using this command as then you can restore the calibration.")
            addCancelButton()
            setPositiveButton("eeprom is backed up") { _, _ -> onEepromBackedUp() }
        }.show()
    }
}
