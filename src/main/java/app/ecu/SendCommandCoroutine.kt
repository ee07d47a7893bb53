package app.ecu

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.device.DeviceLink
import com.pelderex.vespadiag.ui.ActMain
import app.ui.GetStringDialog
import kotlinx.coroutines.launch

suspend fun OtherFragment.sendSequence() {
    try {
        val link = dtcSource
        if (null != link) {
            showBusy("Sending", true, null)
            for (i in 0 until 5) {
                // RoutineControl startRoutine (31 01) of routine 02 21
                val command = byteArrayOf(0x31, 0x01) + byteArrayOf(0x02, 0x21)
                link.sendChecked(command, timeout = 3000L)
            }
            refreshDtcs()
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
    }
}

suspend fun OtherFragment.readResponse() {
    try {
        val device = (requireActivity() as ActMain).runConnectionTest(true, false, 2, false).let { if (it) dtcSource else null }
        if (null != device) {
            showBusy("Reading", true, null)
            // ReadDataByIdentifier (22) of the VIN record F1 90
            val response = device.sendChecked(byteArrayOf(0x22, 0xF1.toByte(), 0x90.toByte()), Long.MAX_VALUE).data
            dataBytes = response

            GetStringDialog().apply {
                val manager = this@readResponse.parentFragmentManager
                val vin = String(response.copyOfRange(4, response.size), Charsets.UTF_8).trim()
                arguments = Bundle().apply {
                    putString("s", vin)
                    putString("t", "")
                }
                manager.setFragmentResultListener(GetStringDialog.RESULT_KEY, this@readResponse) { _, result -> onStringEntered(device, result) }
                show(manager, "")
            }
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
    }
}

/**
 * Writes the text entered in GetStringDialog (result key "t") back as the VIN record read by
 * readResponse: WriteDataByIdentifier (2E) with the record's id and lead byte, the text padded with
 * spaces to the record's length (readResponse trims them).
 */
fun OtherFragment.onStringEntered(link: DeviceLink, result: Bundle) {
    val record = dataBytes ?: return
    val text = result.getString("t")?.trim() ?: return
    lifecycleScope.launch {
        try {
            showBusy("Writing", true, null)
            val value = text.padEnd(record.size - 4).toByteArray(Charsets.UTF_8)
            link.sendChecked(byteArrayOf(0x2E) + record.copyOfRange(1, 4) + value, Long.MAX_VALUE)
            refreshDtcs()
        } catch (t: Throwable) {
            reportError(t)
        } finally {
            showBusy(null, true, null)
        }
    }
}

/** ASR settings record: one byte per ASR, 0xAA on and 0xFF off (read by app.background.readAsrStatus). */
const val ASR_RECORD_ID = 0x10A0

/**
 * Sets ASR 1 and/or ASR 2 (a null byte keeps that side as it is): reads the ASR record
 * (ReadDataByIdentifier 22), writes it back with the new byte(s) (WriteDataByIdentifier 2E), then
 * shows the new status.
 */
suspend fun sendCommand(fragment: OtherFragment, asr1: Byte?, asr2: Byte?) {
    try {
        val link = (fragment.requireActivity() as ActMain).runConnectionTest(false, false, 2, false).let { if (it) fragment.dtcSource else null }
        if (null != link) {
            fragment.showBusy("Sending", true, null)
            val id = byteArrayOf((ASR_RECORD_ID shr 8).toByte(), ASR_RECORD_ID.toByte())
            val record = link.sendChecked(byteArrayOf(0x22) + id, Long.MAX_VALUE).data.copyOfRange(3, 5)
            asr1?.let { record[0] = it }
            asr2?.let { record[1] = it }
            link.sendChecked(byteArrayOf(0x2E) + id + record, Long.MAX_VALUE)
            fragment.refreshDtcs()
        }
    } catch (t: Throwable) {
        fragment.reportError(t)
    } finally {
        fragment.showBusy(null, true, null)
        fragment.refreshStatus()
    }
}
