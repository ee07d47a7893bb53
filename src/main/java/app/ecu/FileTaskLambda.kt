package app.ecu

import app.billing.ClickHandler
import actions.SaveBinLambda
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TableRow
import androidx.core.os.BundleCompat
import app.common.AppActionCoroutine
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import java.io.File
import java.text.DecimalFormat
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.device.DeviceLink
import app.util.IoUtils

// Coroutine body shared by several callers; taskId selects the work that runs.
class FileTaskLambda private constructor(
    private val taskId: Int,
    private val extraArg1: Any?,
    private val extraArg2: Any?,
    private val firstArg: Any?,
    private val secondArg: Any?
) : suspend (Any?) -> Any? {

    /**
     * Used by the tasks that read only firstArg and secondArg; extraArg1 and extraArg2 stay null.
     */
    constructor(firstArg: Any?, secondArg: Any?, taskId: Int) :
        this(taskId, null, null, firstArg, secondArg)

    /**
     * Used by tasks 3 and 4, which also read extraArg1 and extraArg2.
     */
    constructor(extraArg1: Any?, extraArg2: Any?, firstArg: Any?, secondArg: Any?, taskId: Int) :
        this(taskId, extraArg1, extraArg2, firstArg, secondArg)

    /**
     * Fixes taskId 5, with the fragment in extraArg2, the link in firstArg and the source Uri in
     * secondArg.
     */
    constructor(fragment: BinFragment, deviceLink: DeviceLink, sourceUri: Uri) :
        this(5, null, fragment, deviceLink, sourceUri)

    /**
     * The receiver is used only by the list branch, as its return value.
     */
    override suspend fun invoke(receiver: Any?): Any? {
        return when (taskId) {
            1 -> {
                val fragment = firstArg as BinFragment
                val fileUri = secondArg as Uri
                // With no binding, the task returns before the busy indicator is shown, so the
                // finally never runs.
                val root = fragment.binding ?: return Unit

                try {
                    fragment.showBusy("Loading", true, null)
                    val bytesHolder = Ref.ObjectRef<Any?>()
                    val parsedInfo = EcuImage()
                    // UriSaveCoroutine fills bytesHolder and parsedInfo. Both are read only after
                    // withContext returns, and bytesHolder.element must then hold a ByteArray.
                    withContext(Dispatchers.IO, UriSaveCoroutine(bytesHolder, fileUri, parsedInfo, null, 0) as suspend CoroutineScope.() -> Any?)

                    // Two digits with the sign always shown, e.g. 5 becomes "+05" and -12 becomes
                    // "-12".
                    val fmt = DecimalFormat("+00;-00")
                    val tableWidth = fragment.resources.getDimension(R.dimen.dp16)
                    val cellHeight = fragment.resources.getDimension(R.dimen.dp18)
                    val labelSpace = fragment.resources.getDimensionPixelSize(R.dimen.dp4)
                    val partNumber = parsedInfo.partNum
                    // axis values depend on the ECU part number
                    val knockAxis = when {
                        partNumber == null -> emptyArray<Int>()
                        partNumber.startsWith("CM0848") || partNumber.startsWith("CM2755") ||
                            partNumber.startsWith("CM2917") ->
                            arrayOf(380, 1000, 1600, 2400, 3200, 4000, 4800, 5600, 6400, 7200)
                        partNumber.startsWith("CM3162") || partNumber.startsWith("CM3410") ->
                            arrayOf(380, 1000, 1300, 1600, 2000, 3000, 4000, 6500)
                        partNumber.startsWith("CM0852") || partNumber.startsWith("CM2798") ->
                            arrayOf(200, 1700, 2000, 2350, 3300, 4000, 4800, 6000, 7300, 9000)
                        partNumber.startsWith("CM0881") || partNumber.startsWith("CM0849") ->
                            arrayOf(250, 1000, 1600, 2200, 2800, 3400, 4200, 5000, 5800, 6500)
                        partNumber.startsWith("CM3120") ->
                            arrayOf(380, 550, 1050, 1600, 2300, 3000, 3800, 4100)
                        else -> emptyArray<Int>()
                    }
                    val loadAxis = when {
                        partNumber == null -> emptyArray<Int>()
                        partNumber.startsWith("CM0848") ->
                            arrayOf(1700, 1850, 2000, 2500, 3000, 4000, 5000, 6500, 8000, 9000)
                        partNumber.startsWith("CM2755") || partNumber.startsWith("CM2917") ->
                            arrayOf(2700, 3000, 3500, 4000, 4500, 5000, 5500, 6500, 7000, 8000)
                        partNumber.startsWith("CM3162") || partNumber.startsWith("CM3410") ->
                            arrayOf(2700, 3000, 4000, 4500, 5000, 5500, 6500, 7500)
                        partNumber.startsWith("CM0852") || partNumber.startsWith("CM2798") ->
                            arrayOf(2500, 3100, 3600, 4250, 4900, 5200, 5350, 5700, 6250, 6850)
                        partNumber.startsWith("CM0881") || partNumber.startsWith("CM0849") ->
                            arrayOf(1800, 3500, 4000, 4500, 5000, 5500, 6000, 6500, 7000, 8000)
                        partNumber.startsWith("CM3120") ->
                            arrayOf(800, 1200, 1600, 2400, 3000, 3600, 4400, 5500)
                        else -> emptyArray<Int>()
                    }
                    val header = ReadingsRowBuilder(knockAxis, fragment, root, labelSpace, tableWidth)
                    val grid = CellFiller(loadAxis, fragment, labelSpace, tableWidth)
                    val cellBinder = TableCellBinder(fragment, fmt, cellHeight)

                    // Table 720 takes priority. Table 336 is used only when 720 is absent, and if
                    // neither exists the task ends with "Adaptive not found".
                    val table = parsedInfo.tables.firstOrNull { it.minValue == 720 }
                    if (table != null) {
                        root.adaptiveTable.removeAllViews()
                        header()
                        // 10x10 signed 16-bit values
                        for (rowIndex in 0 until 10) {
                            val row = TableRow(fragment.requireContext())
                            root.adaptiveTable.addView(row)
                            grid(row, rowIndex)
                            for (column in 0 until 10) {
                                val data = bytesHolder.element as ByteArray
                                // Each row is 10 values of 2 bytes, so the row stride is 20. For
                                // example, row 2, column 3 is at offset + 40 + 6.
                                val pos = column * 2 + (rowIndex * 20 + table.maxValue)
                                // The value is little-endian, low byte first, and toShort makes it
                                // signed. For example, bytes 0x38, 0xFF give 0xFF38, which is
                                // -200.
                                val raw = ((data[pos].toInt() and 0xff) + ((data[pos + 1].toInt() and 0xff) shl 8)).toShort()
                                // Math.round rounds halves upward, so -205 / 10.0 = -20.5 gives
                                // -20, and 205 gives 21.
                                val rounded = roundToIntClamped(raw / 10.0)
                                // Negative values fade toward red and all other values toward
                                // green, always starting from white.
                                val (from, to) = if (raw < 0) Color.WHITE to Color.RED else Color.WHITE to Color.GREEN
                                var color = 0
                                // Each of the four 8-bit ARGB channels moves from `from` toward
                                // `to` by the weight. Both colors have full alpha, so alpha stays
                                // 0xFF.
                                for (channel in 0 until 4) {
                                    val shift = channel * 8
                                    // The weight comes from abs(raw) / 250.0, so raw 125 passes
                                    // 0.5 on as the weight.
                                    val weight = (abs(raw.toInt()) / 250.0).coerceAtMost(1.0)
                                    val delta = ((to shr shift) and 0xff) - ((from shr shift) and 0xff)
                                    color = color or ((((from shr shift) and 0xff) + roundToIntClamped(delta * weight)) shl shift)
                                }
                                cellBinder(row, raw.toInt(), rounded, color)
                            }
                        }
                    } else {
                        val fallback = parsedInfo.tables.firstOrNull { it.minValue == 336 }
                            ?: throw Exception("Adaptive not found")
                        root.adaptiveTable.removeAllViews()
                        header()
                        // 8x8 unsigned 16-bit values stored with an offset of 40000
                        for (rowIndex in 0 until 8) {
                            val row = TableRow(fragment.requireContext())
                            root.adaptiveTable.addView(row)
                            grid(row, rowIndex)
                            for (column in 0 until 8) {
                                val data = bytesHolder.element as ByteArray
                                // Each row is 8 values of 2 bytes, so the row stride is 16.
                                val pos = column * 2 + (rowIndex * 16 + fallback.maxValue)
                                // The value is unsigned little-endian minus 40000. For example,
                                // 50000 gives 10000, which rounds to 10, and 30000 gives -10000,
                                // which rounds to -10.
                                val value = (data[pos].toInt() and 0xff) + ((data[pos + 1].toInt() and 0xff) shl 8) - 40000
                                val rounded = roundToIntClamped(value / 1000.0)
                                val (from, to) = if (value < 0) Color.WHITE to Color.RED else Color.WHITE to Color.GREEN
                                var color = 0
                                for (channel in 0 until 4) {
                                    val shift = channel * 8
                                    // The weight comes from abs(value) / 10000.0, so 5000 passes
                                    // 0.5.
                                    val weight = (abs(value) / 10000.0).coerceAtMost(1.0)
                                    val delta = ((to shr shift) and 0xff) - ((from shr shift) and 0xff)
                                    color = color or ((((from shr shift) and 0xff) + roundToIntClamped(delta * weight)) shl shift)
                                }
                                cellBinder(row, value, rounded, color)
                            }
                        }
                    }

                    root.adaptiveName.text = IoUtils.getDisplayName(fileUri)?.split(".bin")?.get(0)
                    root.adaptiveName.visibility = View.VISIBLE
                    root.adaptiveTable.visibility = View.VISIBLE
                } catch (t: Throwable) {
                    // Any failure, including an out-of-range offset into the data, is shown to the
                    // user rather than thrown.
                    fragment.showError(t)
                } finally {
                    // The finally clears the busy state whether the table was drawn or an error
                    // was shown.
                    fragment.showBusy(null, true, null)
                }
                Unit
            }
            2 -> {
                val fragment = firstArg as BinFragment
                try {
                    fragment.showBusy("Scanning", true, null)
                    val meta = Ref.ObjectRef<Any?>()
                    val preview = Ref.ObjectRef<Any?>()
                    val output = Ref.ObjectRef<Any?>()
                    // FileTransferJob fills output, meta and preview before the dialog reads them.
                    withContext(Dispatchers.IO, FileTransferJob(output, secondArg as Uri, meta, preview, null) as suspend CoroutineScope.() -> Any?)

                    val dialog = MaterialAlertDialogBuilder(fragment.requireActivity() as ActMain)
                    dialog.setCancelable(true)
                    dialog.setMessage(preview.element as CharSequence?)
                    dialog.setPositiveButton("Close", null)

                    val scanned = meta.element
                    // Only a BinInfo whose checksumValid is false gets the extra button. Any other
                    // result leaves just "Close".
                    if (scanned is BinInfo && scanned.codeChksumValid == false) {
                        // The listener receives the scanned output along with the same Uri.
                        dialog.setNeutralButton("Fix chksum", ClickHandler(fragment, secondArg as Uri, output))
                    }
                    dialog.show()
                } catch (t: Throwable) {
                    fragment.showError(t)
                } finally {
                    fragment.showBusy(null, true, null)
                }
                Unit
            }
            3 -> {
                val fragment = extraArg1 as BinFragment
                val outputHolder = Ref.ObjectRef<Any?>()
                withContext(Dispatchers.IO, SaveBinLambda(firstArg as EcuImage, secondArg as Ref.ObjectRef<Any?>, outputHolder, 2))
                val actMain = fragment.requireActivity() as ActMain
                val savedFile = outputHolder.element as File
                // The saved file is named from the source Uri with the suffix "nokeys".
                val noKeysName = BinFragment.outputName(fragment, extraArg2 as Uri, "nokeys")
                actMain.createDocument(savedFile, noKeysName, null)
                Unit
            }
            4 -> {
                val fragment = extraArg2 as BinFragment
                val bundle = extraArg1 as Bundle
                // If the bundle has no "info" entry, nothing is saved.
                val sourceInfo = BundleCompat.getParcelable(bundle, "info", BinInfo::class.java) ?: return Unit
                val outputHolder = Ref.ObjectRef<Any?>()
                withContext(Dispatchers.IO, SaveBinLambda(sourceInfo, secondArg as Ref.ObjectRef<Any?>, outputHolder, 4))
                val actMain = fragment.requireActivity() as ActMain
                val savedFile = outputHolder.element as File
                // The saved file is named from the source Uri with the suffix "edited".
                val editedName = BinFragment.outputName(fragment, firstArg as Uri, "edited")
                actMain.createDocument(savedFile, editedName, null)
                Unit
            }
            5 -> {
                val deviceLink = firstArg as DeviceLink
                val fragment = extraArg2 as BinFragment
                val sourceUri = secondArg as Uri

                try {
                    fragment.showBusy("Checking file", true, null)
                    val fileInfo = EcuImage()
                    val ecuInfo = ProfileInfo(null, null)
                    // The file is read before the ECU, so a bad file ends the task before the
                    // device is touched.
                    withContext(Dispatchers.IO, AppActionCoroutine(fileInfo, sourceUri, null, 14) as suspend CoroutineScope.() -> Any?)

                    fragment.showBusy("Reading ECU", true, null)
                    try {
                        ecuInfo.read(deviceLink)
                    } catch (t: Throwable) {
                        // a failed ECU read still leads to the confirmation
                    }

                    // Busy is cleared before the dialog appears. The finally clears it again on
                    // every path.
                    fragment.showBusy(null, true, null)
                    val header = SpannableStringBuilder("Are you sure you want to write the following:\n\n")
                        .append("ECU:\n")
                        .append(ecuInfo.buildText('i', fileInfo))
                        .append("\n")
                        .append("FILE:\n    ")
                    val fileName = IoUtils.getDisplayName(sourceUri)
                    val message = header
                        .append((fileName ?: "noname").split(".bin")[0])
                        .append("\n")
                        .append(fileInfo.buildText('i', ecuInfo))
                    val dialog = MaterialAlertDialogBuilder(fragment.requireActivity() as ActMain)
                    dialog.setCancelable(true)
                    dialog.setTitle("Confirm")
                    dialog.setMessage(message)
                    dialog.setNegativeButton("Abort", null)
                    // Nothing is written here. Only the "Write" button's listener acts on
                    // deviceLink and sourceUri.
                    dialog.setPositiveButton("Write", ExportClickListener(fragment, deviceLink, sourceUri, 1))
                    dialog.show()
                } catch (t: Throwable) {
                    fragment.showError(t)
                } finally {
                    fragment.showBusy(null, true, null)
                }
                Unit
            }
            else -> {
                // A non-null first element throws ClassCastException and a null one throws
                // NullPointerException.
                val target = firstArg as List<*>
                val iterator = target.iterator()
                // any element ends in an exception; only an empty list returns
                if (iterator.hasNext()) {
                    if (iterator.next() != null) {
                        throw ClassCastException()
                    }
                    throw NullPointerException()
                }
                receiver
            }
        }
    }

    // rounds to the nearest Int, clamping values outside its range
    private fun roundToIntClamped(value: Double): Int = when {
        // The limits equal Int.MAX_VALUE and Int.MIN_VALUE. NaN fails both checks, and
        // Math.round(NaN) is 0.
        value > 2.147483647E9 -> Int.MAX_VALUE
        value < -2.147483648E9 -> Int.MIN_VALUE
        else -> Math.round(value).toInt()
    }
}
