package app.ecu3

import android.os.Bundle
import com.pelderex.vespadiag.ui.ActMain
import app.ui.GetStringDialog

private suspend fun OtherFragment.sendSequence() {
    try {
        val link = deviceLink
        if (null != link) {
            showBusy("Sending", true, null)
            for (i in 0 until 5) {
                val command = ByteArray(0) + byteArrayOf(0x02, 0x21)
                link.sendChecked(command, waitUntilMs = 3000L)
            }
            refreshDtcs()
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
    }
}

private suspend fun OtherFragment.readResponse() {
    try {
        val device = (mainActivity as ActMain).confirmConnected(true, false, 2, false).let { if (it) deviceLink else null }
        if (null != device) {
            showBusy("Reading", true, null)
            val response = device.sendChecked(ByteArray(0), Long.MAX_VALUE).data

            GetStringDialog().apply {
                val m = this@readResponse.parentFragmentManager
                val isOk = String(response.copyOfRange(4, response.size), Charsets.UTF_8).trim()
                arguments = Bundle().apply {
                    putString("", isOk)
                    putString("", "")
                }
                m.setFragmentResultListener("", this@readResponse) { _, result -> onStringEntered(device, result) }
                show(m, "")
            }
        }
    } catch (t: Throwable) {
        reportError(t)
    } finally {
        showBusy(null, true, null)
    }
}
