package app.ecu

import com.pelderex.vespadiag.ui.ActMain

/**
 * ECU fault-code actions of the DTC tab. Kind 1 (dtcClear outside OBD mode) clears the codes with
 * UDS ClearDiagnosticInformation for all groups (14 FF FF FF), then ends as kind 0. Kind 0 ends a
 * clear (also ClearFaultsJob's): the busy message goes and the codes are read again quietly, so the
 * table shows what the ECU now holds.
 */
internal class DtcClearCoroutine(
    private val owner: DtcFragment,
    private val kind: Int = 1,
) {
    suspend fun run() {
        if (kind == 0) {
            owner.showBusy(null, true, null)
            owner.requestDtcs(false, null)
            return
        }
        var busy = false
        try {
            val main = owner.requireActivity() as ActMain
            if (main.runConnectionTest(false, false, 2, false)) {
                val transport = main.link
                if (transport != null) {
                    busy = true
                    owner.showBusy("Clearing", true, null)
                    transport.sendChecked(byteArrayOf(0x14, 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()), Long.MAX_VALUE)
                    owner.refreshDtcs()
                }
            }
        } catch (e: Throwable) {
            owner.reportError(e)
        } finally {
            if (busy) DtcClearCoroutine(owner, 0).run()
        }
    }
}
