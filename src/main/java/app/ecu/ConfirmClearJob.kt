/*
 * After the connection test passes, shows a confirmation dialog whose positive button hands the
 * transport, code and delay to a DialogConfirmListener. Nothing is sent to the device here.
 */
package app.ecu

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain

internal class ConfirmClearJob(
    private val owner: RelaysFragment,
    private val confirm: Boolean,
    private val code: Int,
    private val delayMs: Long,
) {
    suspend fun run() {
        if ((owner.requireActivity() as ActMain).runConnectionTest(false, false, 2, confirm)) {
            // With no transport, no dialog is shown.
            val transport = owner.dtcSource ?: return
            try {
                val builder = MaterialAlertDialogBuilder(owner.requireActivity() as ActMain)
                builder.setMessage("Are you sure?")
                builder.create()
                builder.setPositiveButton("Confirm", DialogConfirmListener(owner, transport, code, delayMs))
                builder.show()
            } catch (e: Throwable) {
                owner.reportError(e)
            }
        }
    }
}
