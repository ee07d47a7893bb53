package app.ecu

import app.device.RejectedException
import com.pelderex.vespadiag.ui.ActMain

/**
 * Clears the emission-related codes in OBD mode: SAE J1979 mode 04 on the functional id 0x7DF
 * (reply 44; a 7F reply, e.g. 7F 04 22 with the engine running, is an error). Polling is paused
 * meanwhile, as for the OBD read; afterwards the codes are read again quietly.
 */
internal class ClearObdFaultsJob(
    private val owner: DtcFragment,
) {
    suspend fun run() {
        var busy = false
        try {
            val main = owner.requireActivity() as ActMain
            if (main.runConnectionTest(false, false, 1, false)) {
                val transport = main.link
                if (transport != null) {
                    busy = true
                    owner.showBusy("Clearing", true, null)
                    main.setPolling(false)
                    val reply = transport.sendQuery(byteArrayOf(4), Long.MAX_VALUE).data
                    if (reply.isNotEmpty() && reply[0] == 0x7F.toByte()) throw RejectedException("Clear codes (04) rejected")
                    owner.refreshDtcs()
                }
            }
        } catch (e: Throwable) {
            owner.reportError(e)
        } finally {
            if (busy) {
                owner.showBusy(null, true, null)
                (owner.activity as ActMain?)?.setPolling(true)
                owner.requestDtcs(false, null)
            }
        }
    }
}
