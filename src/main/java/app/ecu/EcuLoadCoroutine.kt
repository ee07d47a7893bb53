package app.ecu

import androidx.lifecycle.lifecycleScope
import com.pelderex.vespadiag.ui.ActMain
import java.io.File
import kotlinx.coroutines.launch

fun BinFragment.loadEcu(dump: Boolean) = lifecycleScope.launch {
    val host = requireActivity() as ActMain
    val busyMsg = if (dump) "Reading" else "Loading"
    if (!host.runConnectionTest(dump, false, 3, true)) return@launch
    val link = currentDevice() ?: return@launch
    try {
        showBusy(busyMsg, true)
        host.setPolling(false)
        val name = resolveBinName(link, if (dump) "eeprom" else null)
        val file: File? = if (dump) (EcuFileService.readDump(link, host, name)) else (EcuFileService.readFile(link, host, name))
        if (file != null)
            host.createDocument(file, name, UriHandler(this@loadEcu, if (dump) 3 else 2))
    } catch (e: Throwable) {
        reportError(e)
    } finally {
        // Runs after any outcome of the read, including a null file, pairing setPolling(false); the
        // early returns above the try skip it.
        host.setPolling(true)
        showBusy(null, true)
    }
}
