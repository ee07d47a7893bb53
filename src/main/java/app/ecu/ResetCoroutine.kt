/*
 * Starts the adaptive-values reset routine on the unit, and guards a more dangerous EEPROM command
 * behind a confirmation dialog. runReset sends the routine only when the connection test passes
 * and dtcSource is set. confirmEepromBackup only shows the warning; the positive button hands
 * control to ConfirmDialogListener with 0.
 */
package app.ecu

import com.pelderex.vespadiag.ui.ActMain
import com.google.android.material.dialog.MaterialAlertDialogBuilder

suspend fun OtherFragment.runReset() {
    try {
        if ((requireActivity() as ActMain).runConnectionTest(false, false, 2, false)) {
            dtcSource?.let { link ->
                showBusy("Resetting", true, null)
                // RoutineControl startRoutine (31 01) of the adaptive-values reset routine 02 20
                link.sendChecked(byteArrayOf(0x31, 0x01, 0x02, 0x20), Long.MAX_VALUE)
                refreshDtcs()
            }
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
    }
}

suspend fun OtherFragment.confirmEepromBackup() {
    val main = requireActivity() as ActMain
    val ok = main.runConnectionTest(true, false, 2, true)
    if (ok) {
        MaterialAlertDialogBuilder(requireActivity() as ActMain).apply {
            setCancelable(true)
            setMessage("DANGER!\n\nPiaggio says not to do this command.\n\nBackup your eeprom before using this command as then you can restore the calibration.")
            setNegativeButton(android.R.string.cancel, null)
            // Only this button has an action; cancel, back or a tap outside closes the dialog and
            // does nothing.
            setPositiveButton("eeprom is backed up", ConfirmDialogListener(this@confirmEepromBackup, 0))
        }.show()
    }
}
