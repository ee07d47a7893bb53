package ecu

import app.device.DeviceLink
import kotlinx.coroutines.CoroutineScope

/**
 * Opens a UDS diagnostic session of type [session] on the ECU at 1952 (`10 session`, answered
 * `50 session ...`) and records it in the link's ready level. Up to three tries; isCancelled is
 * asked before each try and ends the attempt with "Cancelled". The last failure is thrown.
 */
class SessionTask(
    private val session: Int,
    private val isCancelled: (() -> Boolean)?,
    private val link: DeviceLink
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var failure: Throwable = Exception("No session")
        for (attempt in 0 until ATTEMPTS) {
            if (isCancelled?.invoke() == true) throw Exception("Cancelled")
            try {
                val data = link.sendStatus(byteArrayOf(0x10, session.toByte()), TIMEOUT_MS).data
                if (data.size >= 2 && data[0] == 0x50.toByte() && data[1] == session.toByte()) {
                    link.ready = session
                    link.connected = true
                    return
                }
                failure = Exception("Session not opened")
            } catch (e: Exception) {
                failure = e
            }
        }
        throw failure
    }

    companion object {
        const val ATTEMPTS = 3
        const val TIMEOUT_MS = 1000L
    }
}
