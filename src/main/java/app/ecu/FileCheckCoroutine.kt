/*
 * Reads a chosen .bin file, tries to read the connected ECU's profile, and asks the user to
 * confirm writing that file. File parsing runs on Dispatchers.Default. The ECU read may fail
 * without stopping the flow. The confirmation dialog's Write button hands the same host, transport
 * and URI to ExportClickListener. The busy indicator is updated at each stage and cleared in
 * finally, and any throwable goes to host.reportError.
 */
package app.ecu

import android.net.Uri
import android.text.SpannableStringBuilder
import android.widget.Toast
import app.device.DeviceLink
import app.util.IoUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileCheckCoroutine(
    private val host: BinFragment,
    private val transport: DeviceLink,
    private val fileUri: Uri
) : suspend (CoroutineScope) -> Unit {
    /**
     * Implementing a suspend function type lets an instance be passed wherever a coroutine block
     * is expected; the scope is ignored and run does the work.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        try {
            host.showBusy("Checking file", true, null)
            val fileData = BinInfo()
            val ecuRead = ProfileInfo(null, null)

            withContext(Dispatchers.Default) {
                // fileData is filled in place, so this must finish before partNum and subVer are
                // read below.
                fileData.parse(IoUtils.readUriBytes(fileUri))
            }

            var ecuOk = false
            host.showBusy("Reading ECU", true, null)
            try {
                ecuRead.read(transport)
                ecuOk = true
            } catch (t: Throwable) {
                // a failed ECU read still lets the file be confirmed on its own
            }

            host.showBusy(null, true, null)
            val partNum = fileData.partNum
            val subVer = fileData.subVer
            // A file with neither a part number nor a sub version is rejected; the early return
            // still runs finally, which clears the busy indicator.
            if (partNum.isNullOrEmpty() && subVer.isNullOrEmpty()) {
                Toast.makeText(host.requireActivity() as ActMain, "File appears to be INVALID", Toast.LENGTH_SHORT).show()
                return
            }

            val sb = SpannableStringBuilder("Are you sure you want to write the following:\n\n")
            if (ecuOk) {
                sb.append("ECU:\n").append(ecuRead.buildText('i', fileData)).append("\n")
            }
            // A display name "stock.bin" becomes "stock"; split keeps the text before the first
            // ".bin", so "a.bin.bak" gives "a". A null name shows "noname".
            sb.append("FILE:\n    ")
                .append(
                    (IoUtils.getDisplayName(fileUri) ?: "noname").split(".bin")[0]
                ).append("\n")
                .append(fileData.buildText('i', ecuRead)).append("\n")

            // Only an explicit false adds the note; true or null adds nothing.
            if (fileData.codeChksumValid == false) {
                sb.append("Note:\n    Chksum will be corrected during write").append("\n")
            }

            val builder = MaterialAlertDialogBuilder(host.requireActivity() as ActMain)
            builder.setCancelable(true)
            builder.setTitle("Confirm")
            builder.setMessage(sb.trim())
            builder.setNegativeButton("Abort", null)
            builder.setPositiveButton("Write", ExportClickListener(host, transport, fileUri, 0))
            builder.show()
        } catch (t: Throwable) {
            host.reportError(t)
        } finally {
            // This runs on every path: early return, error, and right after the dialog is shown,
            // since show does not wait for a button press.
            host.showBusy(null, true, null)
        }
    }
}
