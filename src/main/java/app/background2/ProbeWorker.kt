package app.background2

import app.ecu3.OtherFragment
import app.util.HexUtil
import com.pelderex.vespadiag.ui.ActMain
import h.b_2
import jc.a_2
import jc.l_2
import jc.s_2
import nc.d_2
import oc.g_2
import app.background2.f_2
import java.util.concurrent.atomic.AtomicInteger

object ProbeWorker {
    /**
     * The decrement sits in finally so the count also drops when a task throws; otherwise the sink
     * would stay open.
     */
    suspend fun run(tasks: Array<g_2>, index: Int, remaining: AtomicInteger, sink: d_2) {
        try {
            tasks[index].b(f_2(sink, index))
        } finally {
            // The last worker to finish closes the shared channel.
            if (remaining.decrementAndGet() == 0) sink.h(null)
        }
    }
}

suspend fun readDashboardVersion(fragment: OtherFragment) {
    try {
        // When ensureConnected returns false nothing is read, but the finally block still clears
        // the busy state.
        if ((fragment.Q() as ActMain).ensureConnected(false, false, 1, false)) {
            // Returning here for a missing connection still runs the finally block below.
            val socket = fragment.getConnection() ?: return

            //Reset
            fragment.showBusy("Reading", true, null)
            fragment.runResetSequence(socket)

            var result = ""

            //Dashboard version read
            val messageIds = intArrayOf(0x91, 0x92, 0x93, 0x94)

            for (messageId in messageIds) {
                try {
                    // Each command is 0x21 followed by the message id, e.g. 0x92 gives {0x21,
                    // 0x92}.
                    val command = byteArrayOf(0x21, messageId.toByte())
                    val response = fragment.sendCommand(socket, command)
                    val responseData: ByteArray = response.data
                    when (messageId) {
                        0x91, 0x92, 0x93 -> {
                            val raw = HexUtil.toHexString(2, responseData.size - 2, responseData)
                            val formattedRaw = s_2.h0(raw, " ", ".")
                            result += "$formattedRaw\n"
                        }
                        0x94 -> {
                            // The first two response bytes are skipped; a response shorter than
                            // two bytes throws, and only this id's line is lost.
                            val text = String(responseData, 2, responseData.size - 2, a_2.a)
                            result += "$text\n"
                        }
                    }
                } catch (e: Throwable) {
                    // A failed read leaves its line out of the result.
                }
            }

            // Fall back to "Error" if nothing was read
            result = result.ifEmpty { "Error" }

            d6.b_2(fragment.Q() as ActMain).apply {
                val params = B as b_2
                params.d = "Dashboard Version"
                params.f = l_2.I0(result).toString()
                t(null)
            }.j()
        }
    } catch (e: Throwable) {
        // Failures in connecting, resetting or showing the dialog are reported rather than thrown.
        fragment.reportError(e)
    } finally {
        fragment.showBusy(null, true, null)
        (fragment.Q() as ActMain).updateUi(true)
    }
}
