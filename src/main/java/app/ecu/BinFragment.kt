package app.ecu

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.billing.ClickAction
import app.device.DeviceLink
import app.util.IoUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.databinding.FrgbinsBinding
import com.pelderex.vespadiag.ui.ActMain
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * BINs tab: read, write and inspect ECU BIN (flash) and EEPROM files.
 */
class BinFragment : BaseFragment(), View.OnClickListener {

    var binding: FrgbinsBinding? = null

    /** The BIN being edited in BinEditDialog: its document and raw bytes, used when the edit is saved. */
    var editUri: Uri? = null
    var editBytes: Ref.ObjectRef<Any?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FrgbinsBinding.inflate(inflater, container, false)
        for (button in listOf(b.readBin, b.writeBin, b.recover, b.readEeprom, b.writeEeprom, b.binInfo, b.scanBins,
            b.removeSpeedlimit, b.eepromInfo, b.scanEeproms, b.removeKeys, b.eepromAdaptive)) {
            button.setOnClickListener(this)
        }
        // BinEditDialog is shown on the child manager and sends its edited BinInfo back under EDIT_RESULT.
        childFragmentManager.setFragmentResultListener(EDIT_RESULT, this) { _, bundle ->
            val uri = editUri
            val bytes = editBytes
            if (uri != null && bytes != null) {
                lifecycleScope.launch { FileTaskLambda(bundle, this@BinFragment, uri, bytes, 4)(this) }
            }
        }
        binding = b
        return b.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onClick(v: View) {
        val act = requireActivity() as ActMain
        when (v.id) {
            R.id.eepromAdaptive -> lifecycleScope.launch { MenuActionTask(this@BinFragment, 0)() }
            R.id.removeSpeedlimit -> lifecycleScope.launch { MenuActionTask(this@BinFragment, 1)() }
            R.id.removeKeys -> lifecycleScope.launch { MenuActionTask(this@BinFragment, 2)() }
            R.id.writeBin -> lifecycleScope.launch { MenuActionTask(this@BinFragment, 3)() }
            R.id.writeEeprom -> lifecycleScope.launch { MenuActionTask(this@BinFragment, 4)() }
            R.id.readBin -> loadEcu(false)
            R.id.readEeprom -> loadEcu(true)
            R.id.recover -> MaterialAlertDialogBuilder(act)
                .setCancelable(true)
                .setTitle("Recover")
                .setMessage("Recover the ECU after a failed write?")
                .setNegativeButton("Abort", null)
                .setPositiveButton("Recover", ClickAction(1, this))
                .show()
            // BIN and EEPROM info take one file and show what it holds; the scans take the same path.
            R.id.binInfo, R.id.eepromInfo, R.id.scanBins, R.id.scanEeproms -> act.pickDocument(UriHandler(this, 0))
        }
    }

    /** The activity's device link, null when not connected. */
    fun currentDevice(): DeviceLink? = dtcSource

    /** Shows what a BIN or EEPROM file holds, with a checksum fix offered for a bad BIN checksum. */
    fun importBin(uri: Uri) {
        lifecycleScope.launch { FileTaskLambda(this@BinFragment, uri, 2)(this) }
    }

    fun showError(t: Throwable) = reportError(t)

    /**
     * Reads the ECU identity and builds a file name for a read from it, e.g. "CM123456_SW01.bin", with
     * "_eeprom" before the extension for an EEPROM [suffix].
     */
    suspend fun resolveBinName(link: DeviceLink, suffix: String?): String {
        val infoHolder = ProfileInfo(null, null)
        var fileName = "ecu"
        try {
            infoHolder.read(link)
            fileName = listOfNotNull(infoHolder.partNum, infoHolder.softVer).filter { it.isNotBlank() }
                .joinToString("_").ifEmpty { "ecu" }
        } catch (t: Throwable) {
            // an unreadable identity leaves the plain name
        }
        if (suffix != null) fileName += "_$suffix"
        return fileName.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".bin"
    }

    companion object {
        /** Fragment result key of BinEditDialog. */
        const val EDIT_RESULT = "binEdit"

        /** Save name for a file made from [uri]: its name cut at ".bin", then "_" and [suffix]. */
        @JvmStatic
        fun outputName(fragment: BinFragment, uri: Uri, suffix: String): String =
            (IoUtils.getDisplayName(uri) ?: "noname").split(".bin")[0] + "_" + suffix + ".bin"
    }
}
