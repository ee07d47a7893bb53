package app.ecu3

import java.io.File
import kotlinx.coroutines.launch

fun ActMainLoadOwner.loadEcu(dump: Boolean) = wayScope.launch {
    val busyMsg = if (dump) "Reading" else "Loading"
    if (!host().ensureConnected(dump, false, 3, true)) return@launch
    val link = deviceLink() ?: return@launch
    try {
        showBusy(busyMsg, true)
        host().awaitIdle(false)
        val name = resolveName(link, if (dump) "eeprom" else null)
        val ecu: File? = if (dump) (EcuBridge.readDump(link, host(), name)) else (EcuBridge.readFile(link, host(), name))
        if (ecu != null)
            host().showFile(ecu, name, EcuCallback(this@loadEcu, if (dump) 3 else 2))
    } catch (e: Throwable) {
        reportError(e)
    } finally {
        // Runs after any outcome of the read, including a null file, pairing awaitIdle(false); the
        // early returns above the try skip it.
        host().awaitIdle(true)
        showBusy(null, true)
    }
}
