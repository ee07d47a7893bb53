/*
 * Writes a file picked by Uri to the device link, either as a binary image when kind is 0 or
 * through the EEPROM fallback path for any other kind. Each write shows a busy label, pauses
 * polling on the main activity, opens the Uri on the IO dispatcher, passes the stream to
 * EcuFileService and then refreshes DTCs. run() sends errors to handleError, then always restores
 * polling, calls showBusy with no label and closes the stream.
 */
package app.ecu

import android.net.Uri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import app.device.DeviceLink
import app.device.WriteException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.IoUtils
import java.io.InputStream

/**
 * Implementing the suspend function type lets an instance be passed wherever a suspending block
 * taking a scope is expected.
 */
class UriWriteTask(private val host: BinFragment, private val link: DeviceLink, private val uri: Uri, private val kind: Int) : suspend (CoroutineScope) -> Unit {

    /**
     * Filled in by whichever write method opens the Uri, so cleanup in run() can close it; it
     * stays null if the write fails before the Uri is opened.
     */
    private var stream: InputStream? = null

    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        var failure: Throwable? = null
        try {
            // The inner catch sends each write error to handleError, and the outer catch only
            // holds what handleError itself throws, so cleanup still runs first.
            try {
                if (kind == 0) writeBin() else writeEeprom()
            } catch (t: Throwable) {
                handleError(t)
            }
        } catch (t: Throwable) {
            failure = t
        }
        // Runs whether the write worked or not: clears the busy state and closes the source.
        (host.requireActivity() as ActMain).setPolling(true)
        host.showBusy(null, true, null)
        IoUtils.closeQuietly(stream)
        // Rethrown only after cleanup, so polling resumes even if showing the error failed.
        if (failure != null) throw failure
    }

    private suspend fun writeBin() {
        host.showBusy("Writing", true, null)
        (host.requireActivity() as ActMain).setPolling(false)
        // The result is cast to a nullable InputStream, and a null is passed on as is.
        val input = withContext(Dispatchers.IO, UriReadCoroutine(uri, null, 0) as suspend CoroutineScope.() -> Any?) as InputStream?
        stream = input
        val act = host.requireActivity() as ActMain
        // With no binding, slow write counts as unchecked.
        val checked = host.binding?.let { it.slowWrite.isChecked } ?: false
        EcuFileService.writeStream(input, link, act, checked)
        host.refreshDtcs()
    }

    private suspend fun writeEeprom() {
        host.showBusy("Writing", true, null)
        (host.requireActivity() as ActMain).setPolling(false)
        val input = withContext(Dispatchers.IO, UriReadCoroutine(uri, null, 1) as suspend CoroutineScope.() -> Any?) as InputStream?
        stream = input
        val act = host.requireActivity() as ActMain
        EcuFileService.writeStreamFallback(input, link, act)
        host.refreshDtcs()
    }

    private fun handleError(t: Throwable) {
        // For binary writes, a WriteException goes to reportError, and any other error gets a
        // dialog that suggests Recover and Slow write.
        if (kind == 0) {
            if (t is WriteException) {
                host.reportError(t)
            } else {
                val act = host.requireActivity() as ActMain
                val builder = MaterialAlertDialogBuilder(act)
                builder.setCancelable(true)
                builder.setTitle("Error")
                builder.setMessage(
                    (t.message ?: t.toString()) + "\n\nSuggest use Recover then use Slow write."
                )
                builder.setPositiveButton("Close", null)
                builder.show()
            }
        } else {
            host.reportError(t)
        }
    }
}
