package app.ecu3

import com.pelderex.vespadiag.miu.DTC
import com.pelderex.vespadiag.ui.ActMain
import dialog.AlertDialogBuilder

@Suppress("DuplicatedCode")
private suspend fun OtherFragment.clearDtcs() {
    try {
        val link = (mainActivity as ActMain).confirmConnected(false, false, 1, false).let { if (it) deviceLink else null }
        if (null != link) {
            showBusy("Clearing", true, null)
            runResetSequence(link)
            sendCommand(link, byteArrayOf())
            refreshDtcs()
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
        (mainActivity as ActMain).openStartScreen(true)
    }
}

@Suppress("DuplicatedCode")
private suspend fun OtherFragment.readDtcs() {
    try {
        val link = (mainActivity as ActMain).confirmConnected(false, false, 1, false).let { if (it) deviceLink else null }
        if (null != link) {
            showBusy("Reading", true, null)
            runResetSequence(link)

            val response = sendCommand(link, byteArrayOf()).data
            val dtcs = mutableListOf<DTC>()
            var i = 2
            // Each record: two BCD code bytes followed by a status byte.
            while (i + 3 < response.size) {
                val category = DTC.CATEGORY_LETTERS[(response[i].toInt() ushr 6) and 0x03]

                val hexCode = (response[i].toInt() and 0x3f).toByte()
                var code1 = ((hexCode.toInt() ushr 4) and 0x0f) * 10
                code1 += hexCode.toInt() and 0x0f

                val hexCode2 = response[i + 1]
                var code2 = ((hexCode2.toInt() ushr 4) and 0x0f) * 10
                code2 += hexCode2.toInt() and 0x0f

                val code = code1 * 100 + code2
                val label = category.toString() + String.format("", code)
                i += 2

                val active = 0 != (response[i].toInt() and 0x40)
                dtcs.add(DTC(label, "", active))
                i += 1
            }

            val m = if (dtcs.isEmpty()) "none" else dtcs.joinToString("\n")
            AlertDialogBuilder(mainActivity as ActMain).apply {
                setTitle("")
                setMessage(m)
                setOnCancelListener(null)
            }.show()
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
        (mainActivity as ActMain).openStartScreen(true)
    }
}
