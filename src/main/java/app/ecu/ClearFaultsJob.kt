/*
 * Clears stored faults in three steps once the connection test passes: a request whose reply sets
 * a poll limit, a polling loop, and a closing request. Failures go to reportError, and
 * DtcClearCoroutine is launched in every case.
 */
package app.ecu

import androidx.lifecycle.lifecycleScope
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.launch

internal class ClearFaultsJob(
    private val owner: DtcFragment,
) {
    suspend fun run() {
        try {
            if ((owner.requireActivity() as ActMain).runConnectionTest(false, false, 2, true)) {
                val transport = owner.dtcSource
                if (transport != null) {
                    owner.showBusy("Clearing", true, null)
                    // Byte 3 of the reply, read unsigned, caps the number of polls. A value of 0
                    // skips polling.
                    val limit = transport.sendChecked(byteArrayOf(0x31, 0x01), Long.MAX_VALUE).data[3].toInt() and 255
                    if (1 <= limit) {
                        var index = 1
                        while (true) {
                            val ack = transport.sendChecked(byteArrayOf(0x33, 0x01), Long.MAX_VALUE).data
                            // Polling stops early on a six-byte reply whose last byte is 170.
                            // Otherwise it ends after limit polls, so limit 3 with no match sends
                            // three polls.
                            if (ack.size != 6 || (ack[5].toInt() and 255) != 170) {
                                if (index == limit) {
                                    break
                                }
                            } else {
                                break
                            }
                            index += 1
                        }
                    }
                    // This is sent whether or not polling matched.
                    transport.sendChecked(byteArrayOf(0x32, 0x01), Long.MAX_VALUE)
                }
            }
        } catch (e: Throwable) {
            owner.reportError(e)
        } finally {
            owner.lifecycleScope.launch { DtcClearCoroutine(owner, 0).run() }
        }
    }
}
