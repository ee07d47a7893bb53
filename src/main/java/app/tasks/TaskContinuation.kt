package app.tasks

import android.net.Uri
import android.os.Bundle
import app.common.AppActionCoroutine
import app.ecu.BinInfo
import app.ecu.EcuImage
import app.ecu.EcuInfo
import app.ecu.BinEditDialog
import app.ecu.BinFragment
import app.ecu.LaunchClickListener
import app.ecu.UriSaveCoroutine
import app.util.IoUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * BINs tab jobs on a picked document [uri]. Kind 7 ("Fix chksum" in the file info dialog) corrects
 * the checksum of the scanned bytes in [holder] and offers the result for saving; kind 8 (remove
 * speed limit) loads a BIN and opens BinEditDialog on it; kind 9 (remove keys) loads an EEPROM
 * image and asks before saving a copy without keys.
 */
class TaskContinuation(
    private val frag: BinFragment,
    private val uri: Uri,
    private val holder: Ref.ObjectRef<Any?>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            when (kind) {
                7 -> {
                    frag.showBusy("Fixing chksum", true, null)
                    val out = Ref.ObjectRef<Any?>()
                    withContext(Dispatchers.IO, AppActionCoroutine(holder, out, null, 12) as suspend CoroutineScope.() -> Any?)
                    (frag.requireActivity() as ActMain).createDocument(out.element as File, BinFragment.outputName(frag, uri, "chksum"), null)
                }
                8 -> {
                    frag.showBusy("Loading", true, null)
                    val bytes = Ref.ObjectRef<Any?>()
                    val info = BinInfo()
                    load(bytes, info)
                    frag.editUri = uri
                    frag.editBytes = bytes
                    val dialog = BinEditDialog()
                    dialog.arguments = Bundle().apply {
                        putString("name", IoUtils.getDisplayName(uri) ?: "noname")
                        putParcelable("info", info)
                    }
                    dialog.show(frag.childFragmentManager, null)
                }
                else -> {
                    frag.showBusy("Loading", true, null)
                    val bytes = Ref.ObjectRef<Any?>()
                    val image = EcuImage()
                    load(bytes, image)
                    MaterialAlertDialogBuilder(frag.requireActivity() as ActMain)
                        .setCancelable(true)
                        .setTitle("Remove keys")
                        .setMessage("Save a copy of this EEPROM without its immobiliser keys?")
                        .setNegativeButton("Abort", null)
                        .setPositiveButton("Save", LaunchClickListener(frag, uri, image, bytes))
                        .show()
                }
            }
        } catch (t: Throwable) {
            frag.reportError(t)
        } finally {
            frag.showBusy(null, true, null)
        }
    }

    /** Reads the document into [bytes] and parses it into [info]. */
    private suspend fun load(bytes: Ref.ObjectRef<Any?>, info: EcuInfo) {
        withContext(Dispatchers.IO, UriSaveCoroutine(bytes, uri, info, null, 0) as suspend CoroutineScope.() -> Any?)
    }
}
