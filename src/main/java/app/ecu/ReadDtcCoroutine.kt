/*
 * Clears or reads the stored trouble codes on the connected unit. Both functions run the
 * connection test, take dtcSource as the link and open a session before sending their request. In
 * finally they hide the busy indicator and turn polling back on, even after an error or a failed
 * test.
 */
package app.ecu

import com.pelderex.vespadiag.miu.DTC
import com.pelderex.vespadiag.ui.ActMain
import com.google.android.material.dialog.MaterialAlertDialogBuilder

@Suppress("DuplicatedCode")
suspend fun OtherFragment.clearDtcs() {
    try {
        // A failed connection test gives a null link, so only the finally block runs.
        val link = (requireActivity() as ActMain).runConnectionTest(false, false, 1, false).let { if (it) dtcSource else null }
        if (null != link) {
            showBusy("Clearing", true, null)
            startSession(link)
            // ClearDiagnosticInformation (14), all groups (FF 00)
            sendRequest(link, byteArrayOf(0x14, 0xFF.toByte(), 0x00))
            // After clearing, the list is read again so the screen shows what is left.
            refreshDtcs()
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
        (requireActivity() as ActMain).setPolling(true)
    }
}

@Suppress("DuplicatedCode")
suspend fun OtherFragment.readDtcs() {
    try {
        val link = (requireActivity() as ActMain).runConnectionTest(false, false, 1, false).let { if (it) dtcSource else null }
        if (null != link) {
            showBusy("Reading", true, null)
            startSession(link)

            // ReadDiagnosticTroubleCodesByStatus (18 02), all groups (FF 00): 58 count, then the records
            val response = sendRequest(link, byteArrayOf(0x18, 0x02, 0xFF.toByte(), 0x00)).data
            val dtcs = mutableListOf<DTC>()
            // Starts at index 2 to skip the response id and the count byte.
            var i = 2
            // Each record: two BCD code bytes followed by a status byte.
            while (i + 3 <= response.size) {
                // The top two bits of the first byte pick the category letter.
                val category = DTC.CATEGORY_LETTERS[(response[i].toInt() ushr 6) and 0x03]

                val hexCode = (response[i].toInt() and 0x3f).toByte()
                // Each nibble is read as a decimal digit, so 0x12 gives 12.
                var code1 = ((hexCode.toInt() ushr 4) and 0x0f) * 10
                code1 += hexCode.toInt() and 0x0f

                val hexCode2 = response[i + 1]
                var code2 = ((hexCode2.toInt() ushr 4) and 0x0f) * 10
                code2 += hexCode2.toInt() and 0x0f

                // For the bytes 12 34, code is 12 * 100 + 34 = 1234, and %04d keeps leading zeros,
                // so 0x00 0x07 gives "0007".
                val code = code1 * 100 + code2
                val label = category.toString() + String.format("%04d", code)
                i += 2

                // Bit 0x40 of the status byte marks the code active, so status 0x40 gives true and
                // 0x08 gives false.
                val active = 0 != (response[i].toInt() and 0x40)
                dtcs.add(DTC(label, "", active))
                i += 1
            }

            val message = if (dtcs.isEmpty()) "none" else dtcs.joinToString("\n")
            MaterialAlertDialogBuilder(requireActivity() as ActMain).apply {
                setTitle("")
                setMessage(message)
                setOnCancelListener(null)
            }.show()
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
        (requireActivity() as ActMain).setPolling(true)
    }
}
