/*
 * Reads fault codes, after a connection check chosen by clearOnFinish. It fetches a profile label,
 * requests the fault list, decodes it into DTCs, stores them in AppState and shows them. onDone
 * runs from finally, so it also fires after early returns and failures.
 */
package app.ecu

import app.prefs.AppState
import com.pelderex.vespadiag.miu.DTC
import com.pelderex.vespadiag.ui.ActMain
import java.util.ArrayList

class ReadFaultsJob(
    private val clearOnFinish: Boolean,
    private val owner: DtcFragment,
    private val onDone: (() -> Unit)?,
) {
    suspend fun run() {
        var busy = false
        try {
            val activity = owner.requireActivity()
            if (!clearOnFinish) {
                // the read only goes ahead when the question yields no result
                if ((activity as ActMain).connectAndVerify(false, true) != null) {
                    return
                }
            } else if (!(activity as ActMain).runConnectionTest(false, false, 2, false)) {
                return
            }
            val transport = owner.dtcSource
            if (transport != null) {
                // The flag lets finally hide the busy indicator only if it was shown.
                busy = true
                owner.showBusy("Reading", true, null)
                // The recorded time is taken before the request.
                val time = System.currentTimeMillis()
                val reader = ProfileInfo(null, null)
                reader.fetchAndReport(transport)
                val label = reader.label
                val body = transport.sendChecked(byteArrayOf(0x19, 0x02, 0xFF.toByte()), Long.MAX_VALUE).data
                val list = ArrayList<DTC>()
                // four-byte records starting at offset 3
                var i = 3
                // A trailing partial record shorter than four bytes is ignored.
                while (i + 4 <= body.size) {
                    val prefix = DTC.CATEGORY_LETTERS[body[i].toInt() shr 6 and 3]
                    val hi = body[i].toInt() and 63
                    val loByte = body[i + 1].toInt()
                    // Digits are packed two per byte. For example, first byte 0x12 and second 0x34
                    // give 12*100 + 34 = 1234, and the first byte's top two bits (here 0) pick the
                    // letter.
                    val number = (loByte shr 4 and 15) * 10 + (loByte and 15) + ((hi shr 4 and 15) * 10 + (hi and 15)) * 100
                    val code = prefix.toString() + String.format("%04d", number)
                    // Pending is the lowest bit of the fourth byte. The third byte yields a
                    // two-digit freeze value the same way, so 0x05 becomes 05.
                    val pending = (body[i + 3].toInt() and 1) != 0
                    val freezeRaw = body[i + 2].toInt()
                    val freeze = String.format("%02d", (freezeRaw shr 4 and 15) * 10 + (freezeRaw and 15))
                    list.add(DTC(code, freeze, pending))
                    i += 4
                }
                AppState.record(list, time, label, false)
                owner.showDtcs(list, time, label, false, false)
                if (clearOnFinish) {
                    owner.refreshDtcs()
                }
            }
        } catch (e: Throwable) {
            // Errors are reported only when clearOnFinish is set and are dropped otherwise.
            if (clearOnFinish) {
                owner.reportError(e)
            }
        } finally {
            if (busy) {
                owner.showBusy(null, true, null)
            }
            if (onDone != null) {
                onDone()
            }
        }
    }
}
