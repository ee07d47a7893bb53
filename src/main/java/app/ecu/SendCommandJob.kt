/*
 * Sends a command for code ending in 3. If delayMs is nonzero, it waits in a child job and then
 * sends the same command ending in 0. Faults are refreshed afterwards, and the busy indicator's
 * cancel action can end the wait early.
 */
package app.ecu

import app.billing.IdleShutdownTask
import app.device.DeviceLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SendCommandJob(
    private val owner: RelaysFragment,
    private val transport: DeviceLink,
    private val code: Int,
    private val delayMs: Long,
) {
    suspend fun run(scope: CoroutineScope) {
        var delayJob: Job? = null
        try {
            owner.showBusy("Sending", true) { delayJob?.cancel() }
            // code.toByte keeps only the low eight bits, so code 300 is sent as 44.
            transport.sendChecked((byteArrayOf(47) + byteArrayOf(80, code.toByte())) + 3.toByte(), Long.MAX_VALUE)
            if (delayMs != 0L) {
                val job = scope.launch { IdleShutdownTask(delayMs).awaitCancellable() }
                delayJob = job
                // join also returns after a cancel from the busy indicator, so the ending-0
                // command still follows.
                job.join()
                // switching the output off again is best effort
                try {
                    transport.sendChecked((byteArrayOf(47) + byteArrayOf(80, code.toByte())) + 0.toByte(), Long.MAX_VALUE)
                } catch (_: Throwable) {
                }
            }
            owner.refreshDtcs()
        } catch (e: Throwable) {
            // On any failure, the ending-0 command is tried before reporting.
            try {
                transport.sendChecked((byteArrayOf(47) + byteArrayOf(80, code.toByte())) + 0.toByte(), Long.MAX_VALUE)
            } catch (_: Throwable) {
            }
            owner.reportError(e)
        } finally {
            owner.showBusy(null, true, null)
        }
    }
}
