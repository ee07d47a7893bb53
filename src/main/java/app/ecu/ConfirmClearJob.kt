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
        val requireActivity = owner.requireActivity()
        if ((requireActivity as ActMain).runConnectionTest(false, false, 2, confirm)) {
            val transport = owner.dtcSource ?: return
            try {
                val creator = MaterialAlertDialogBuilder(owner.requireActivity() as ActMain)
                creator.setMessage("Are you sure?")
                creator.create()
                creator.setPositiveButton("Confirm", DialogConfirmListener(owner, transport, code, delayMs))
                creator.show()
            } catch (e: Throwable) {
                owner.reportError(e)
            }
        }
    }
}
