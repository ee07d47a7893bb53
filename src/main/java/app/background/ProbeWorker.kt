package app.background

import app.ecu.ASR_RECORD_ID
import app.ecu.OtherFragment
import app.util.HexUtil
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.atomic.AtomicInteger

object ProbeWorker {
    /**
     * The decrement sits in finally so the count also drops when a task throws; otherwise the sink
     * would stay open.
     */
    suspend fun run(tasks: Array<Flow<*>>, index: Int, remaining: AtomicInteger, sink: SendChannel<IndexedValue<Any?>>) {
        try {
            tasks[index].collect { value -> sink.send(IndexedValue(index, value)) }
        } finally {
            // The last worker to finish closes the shared channel.
            if (remaining.decrementAndGet() == 0) sink.close(null)
        }
    }
}

suspend fun readDashboardVersion(fragment: OtherFragment) {
    try {
        // When ensureConnected returns false nothing is read, but the finally block still clears
        // the busy state.
        if ((fragment.requireActivity() as ActMain).runConnectionTest(false, false, 1, false)) {
            // Returning here for a missing connection still runs the finally block below.
            val link = fragment.dtcSource ?: return

            //Reset
            fragment.showBusy("Reading", true, null)
            fragment.startSession(link)

            var result = ""

            //Dashboard version read
            val messageIds = intArrayOf(0x91, 0x92, 0x93, 0x94)

            for (messageId in messageIds) {
                try {
                    // Each command is 0x21 followed by the message id, e.g. 0x92 gives {0x21,
                    // 0x92}.
                    val command = byteArrayOf(0x21, messageId.toByte())
                    val response = fragment.sendRequest(link, command)
                    val responseData: ByteArray = response.data
                    when (messageId) {
                        0x91, 0x92, 0x93 -> {
                            val raw = HexUtil.toHexString(2, responseData.size - 2, responseData)
                            val formattedRaw = raw.replace(" ", ".")
                            result += "$formattedRaw\n"
                        }
                        0x94 -> {
                            // The first two response bytes are skipped; a response shorter than
                            // two bytes throws, and only this id's line is lost.
                            val text = String(responseData, 2, responseData.size - 2, Charsets.UTF_8)
                            result += "$text\n"
                        }
                    }
                } catch (e: Throwable) {
                    // A failed read leaves its line out of the result.
                }
            }

            // Fall back to "Error" if nothing was read
            result = result.ifEmpty { "Error" }

            MaterialAlertDialogBuilder(fragment.requireActivity() as ActMain).apply {
                setTitle("Dashboard Version")
                setMessage(result.trim().toString())
                setPositiveButton("Close", null)
            }.show()
        }
    } catch (e: Throwable) {
        // Failures in connecting, resetting or showing the dialog are reported rather than thrown.
        fragment.reportError(e)
    } finally {
        fragment.showBusy(null, true, null)
        (fragment.requireActivity() as ActMain).setPolling(true)
    }
}

/**
 * ASR status on the Other tab: reads the ASR record (ReadDataByIdentifier 22, see
 * app.ecu.sendCommand) and shows each side as On (0xAA), Off (0xFF) or the raw byte. Runs quietly
 * like the automatic reads: without a ready adapter, or on any error, the texts stay as they were.
 */
suspend fun readAsrStatus(fragment: OtherFragment) {
    try {
        if ((fragment.requireActivity() as ActMain).checkCanableReady(true) != null) return
        val link = fragment.dtcSource ?: return
        val id = byteArrayOf((ASR_RECORD_ID shr 8).toByte(), ASR_RECORD_ID.toByte())
        val data = link.sendChecked(byteArrayOf(0x22) + id, 3000L).data
        fragment.binding?.let { b ->
            b.asr1status.text = asrText(data[3])
            b.asr2status.text = asrText(data[4])
        }
    } catch (e: Throwable) {
        // the status texts keep their last value
    }
}

private fun asrText(value: Byte): String = when (value.toInt() and 0xFF) {
    0xAA -> "On"
    0xFF -> "Off"
    else -> String.format("%02X", value)
}
