/*
 * Shows a table of live engine values read over a device link, graphs up to five chosen ones for
 * licensed users, and can log a short set of them to a tab-separated file. A loop started by
 * startUpdates on the lifecycle scope calls pollEcu or pollObd on each pass. Those store decoded
 * numbers in values and push their text into rowViews on the main thread, and logCsv and the graph
 * job then read the same map. createRows builds the table for whichever of four descriptor sets
 * matches the OBD and minimal modes, and updateGraph keeps selected and the graph's data sets in
 * step. Mode and connection changes go through stopUpdates, whose job runs the next step only
 * after the old loop has ended.
 */
package app.ecu

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TableLayout
import android.widget.TableRow
import androidx.lifecycle.lifecycleScope
import app.billing.ProState
import app.device.DeviceLink
import app.device.RejectedException
import app.graph.DataSet
import app.prefs.AppState
import app.text.TextStyles
import app.threading.SingleThreadFactory
import app.util.AppHolder
import app.util.Pair
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.lib.widgets.MyTextView
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.databinding.FrgliveBinding
import com.pelderex.vespadiag.ui.ActMain
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as its own listener for the two check boxes and for taps on value names. Learned reply
 * lengths live on the descriptors held in the companion, so they outlast any one fragment
 * instance.
 */
class LiveDataFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    companion object {
        /**
         * Descriptors for the proprietary request path, read in this order by pollEcu in full
         * mode. Each id is sent as two bytes, high byte first, so every id must fit in 16 bits.
         */
        private val allParams = arrayOf(
            ParameterDescriptor(4156, 0, "Volts", 0.1, 0.0, 15.0, 114),
            ParameterDescriptor(4144, 0, "RPM", 0.0, 0.0, 10000.0, 122),
            ParameterDescriptor(4154, 0, "Idle target", 0.0, 0.0, 3000.0, 122),
            ParameterDescriptor(4145, 0, "Manifold Press", 0.0, 0.0, 1200.0, 122),
            ParameterDescriptor(4192, 0, "Air Press", 0.0, 0.0, 1200.0, 122),
            ParameterDescriptor(4147, 0, "Eng Temp", 0.0, -40.0, 120.0, 106),
            ParameterDescriptor(4146, 0, "Air temp", 0.0, -40.0, 120.0, 106),
            ParameterDescriptor(4148, 0, "TPS °", 0.1, 0.0, 90.0, 114),
            ParameterDescriptor(4188, 0, "TPS state", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4202, 0, "TPS/Idle?", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4149, 0, "Ign Adv (base)", 0.1, 0.0, 30.0, 18),
            ParameterDescriptor(4151, 0, "Ign Adv (applied)", 0.1, 0.0, 30.0, 18),
            ParameterDescriptor(4153, 0, "Fuel Inj", 0.001, 0.0, 0.0, 242),
            ParameterDescriptor(4165, 0, "Lambda 1 Volt", 0.001, 0.0, 0.0, 242),
            ParameterDescriptor(4167, 0, "Lambda 1 Trim", 0.1, 0.0, 0.0, 210),
            ParameterDescriptor(4186, 0, "Lambda 1 Adapt", 0.1, 0.0, 0.0, 210),
            ParameterDescriptor(4169, 0, "Lambda 1 State1", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4171, 0, "Lambda 1 State2", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4166, 0, "Lambda 2 Volt", 0.001, 0.0, 0.0, 242),
            ParameterDescriptor(4168, 0, "Lambda 2 Trim", 0.1, 0.0, 0.0, 210),
            ParameterDescriptor(4187, 0, "Lambda 2 Adapt", 0.1, 0.0, 0.0, 210),
            ParameterDescriptor(4170, 0, "Lambda 2 State1", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4172, 0, "Lambda 2 State2", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4201, 0, "Lambda?", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4209, 0, "Lambda heater?", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4179, 0, "Road speed", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4195, 0, "Front wheel", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4196, 0, "Rear wheel", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4183, 0, "Power state", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4184, 0, "Eng mode", 0.0, 0.0, 11.0, 122),
            ParameterDescriptor(4213, 0, "Run mode", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4185, 0, "Buttons?", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4194, 0, "Idle Step state", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4203, 0, "Idle Steps Set", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4204, 0, "Idle Steps Act", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4205, 0, "Idle Steps Comp", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4206, 0, "Fan / EngTemp Warn", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4207, 0, "Eng Warm/Cold", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4208, 0, "Fan flags?", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4212, 0, "Immo State", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4219, 0, "Immo keys", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4223, 0, "Immo disabled", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4197, 0, "ASR Button", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4198, 0, "ASR State", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4200, 0, "ASR thing", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4210, 0, "Key on count", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4217, 0, "Kill switch", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4218, 0, "Start Poss", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4222, 0, "Starter button", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4214, 0, "Side Stand", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4199, 0, "Clutch", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4216, 0, "Clutch", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4193, 0, "Gear", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4352, 0, "Kilometers", 0.0, 0.0, 0.0, 250),
            ParameterDescriptor(4353, 0, "Kilometers?", 0.0, 0.0, 0.0, 250)
        )

        /**
         * Descriptors for OBD mode 1. pollObd sends each id as a single byte and groups ids by
         * clearing their low five bits, so 66 falls in group 64 and 12 in group 0.
         */
        private val altParams = arrayOf(
            ParameterDescriptor(66, 2, "Volts", 0.001, 0.0, 15.0, 112),
            ParameterDescriptor(12, 2, "RPM", 0.25, 0.0, 10000.0, 112),
            ParameterDescriptor(11, 1, "Manifold Press", 10.0, 0.0, 1200.0, 112),
            ParameterDescriptor(51, 1, "Air Press", 10.0, 0.0, 1200.0, 112),
            ParameterDescriptor(5, 1, "Eng Temp", 0.0, -40.0, 120.0, 104),
            ParameterDescriptor(15, 1, "Air temp", 0.0, -40.0, 120.0, 104),
            ParameterDescriptor(17, 1, "TPS °", 0.35294117647058826, 0.0, 90.0, 112),
            ParameterDescriptor(14, 1, "Ign Adv", 0.5, -64.0, 30.0, 32),
            ParameterDescriptor(13, 1, "Road speed", 0.0, 0.0, 0.0, 248),
            VoltageParam("O2 & Trim 1", 0x14),
            VoltageParam("O2 & Trim 2", 0x15))

        /**
         * Lookup by id for each set, filled once in init. A later descriptor with a duplicate id
         * would replace the earlier entry.
         */
        private val paramsById = HashMap<Int, ParameterDescriptor>()
        private val altParamsById = HashMap<Int, ParameterDescriptor>()

        init {
            allParams.forEach { paramsById[it.id] = it }
            altParams.forEach { altParamsById[it.id] = it }
        }

        /**
         * Short list used for minimal mode and for CSV logging. first throws during class
         * initialisation if an id has no descriptor in allParams.
         */
        private val pollParams = intArrayOf(
            4144, 4148, 4151, 4153, 4167, 4186, 4147, 4179, 4184, 4188
        ).map { id -> allParams.first { it.id == id } }.toTypedArray()

        /**
         * OBD counterpart of pollParams. Every id, including 20, must match an entry of altParams
         * or the lookup fails the same way.
         */
        private val altPollParams: Array<ParameterDescriptor> = intArrayOf(
            12, 17, 14, 20, 13
        ).map { id -> altParams.first { it.id == id } }.toTypedArray()

        /**
         * Marks every proprietary value's reply length as unknown again. This also clears the -1
         * mark on values the ECU refused, so they are requested again. altParams are not touched.
         */
        private fun resetLengths() {
            allParams.forEach { it.byteCount = 0 }
        }
    }

    @JvmField
    var binding: FrgliveBinding? = null
    /**
     * Wall-clock start of the current poll pass, written as the first column of each CSV line.
     */
    @JvmField
    var sampleTime = 0L

    // Values for display
    @JvmField
    val rowViews = HashMap<Int, Pair<MyTextView, MyTextView>>()
    /**
     * Last decoded raw value per id. pollEcu keys it by the id echoed in the reply, and pollObd by
     * the PID byte.
     */
    @JvmField
    val values = HashMap<Int, Int>()
    // Supported-PID bitmasks, keyed by the first PID of each group of 32
    val supportMasks = HashMap<Int, Int>()
    /**
     * One letter for the set the table was last built for ('O', 'o', 'M' or 'm'). '?' matches none
     * of them, which forces createRows to rebuild.
     */
    var layoutKey = '?'
    var logFile: File? = null
    /**
     * Replaced by logCsv whenever the logged set changes. Opening runs on dispatcher, and writes
     * are queued on scope.
     */
    @JvmField
    var logFileStream: FileOutputStream? = null
    /**
     * Set from the csv check box and read by the poll loop after each pass.
     */
    var logFileEnabled = false
    /**
     * Chooses the short lists in both poll methods and in createRows. It takes effect on the next
     * pass.
     */
    var minimalMode = false
    /**
     * The set the open file's header was written for, compared by identity in logCsv.
     */
    var activeParams: Array<ParameterDescriptor>? = null

    // Parameter selection
    val dataDir: File = AppHolder.app.getExternalFilesDir(null)!!.also { it.mkdirs() }
    /**
     * Values chosen for the graph, at most five through onClick, kept in the order they were
     * picked. That order decides the line colours.
     */
    @JvmField
    val selected = ArrayList<ParameterDescriptor>()

    // Threading
    val dispatcher = Executors.newSingleThreadExecutor(SingleThreadFactory()).asCoroutineDispatcher()
    /**
     * Runs on the single thread of dispatcher, so writes queued with launch run one at a time in
     * the order they were queued.
     */
    val scope = CoroutineScope(dispatcher)
    var refreshJob: Job? = null
    /**
     * Element 0 is the stop flag of the running loop. Each start makes a fresh array, so a new
     * start cannot clear the flag of a loop already told to stop.
     */
    var pollFlags: Array<Boolean>? = null

    /**
     * Picks the lookup for the activity's current mode. requireActivity throws once the fragment
     * is detached.
     */
    private fun currentParams(): HashMap<Int, ParameterDescriptor> {
        return if ((requireActivity() as ActMain).useObd) altParamsById else paramsById
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FrgliveBinding.inflate(inflater, container, false)
        // Check states are restored before the listeners are attached, so restoring them does not
        // trigger onCheckedChanged and a restart.
        binding.csv.isChecked = logFileEnabled
        binding.csv.setOnCheckedChangeListener(this)
        binding.minimal.isChecked = minimalMode
        binding.minimal.setOnCheckedChangeListener(this)
        // The field must be set before createRows, which leaves the table alone while binding is
        // null.
        this.binding = binding
        createRows()
        return this.binding?.root
    }

    override fun onDestroyView() {
        // Drops views of the old layout, so the poll loop's text updates find no rows until the
        // table is rebuilt.
        rowViews.clear()
        binding = null
        // the next view's empty table is filled again by createRows
        layoutKey = '?'
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Queues the same job the csv box uses when logging is switched off, on the file thread
        // and behind any pending writes.
        scope.launch(block = GraphRefreshJob(this@LiveDataFragment, null, 0) as suspend CoroutineScope.() -> Unit)
        super.onDestroy()
    }

    // Reads the ECU values in batches whose reply fits in 20 bytes
    private suspend fun pollEcu(link: DeviceLink, stop: Array<Boolean>) {
        // A session that does not open (or a stop while opening) ends this pass; the loop tries again.
        try { link.openSession { stop[0] } } catch (e: Exception) { if (e is CancellationException) throw e; return }
        // Each pass starts again from the first descriptor of the chosen set.
        val params = if (minimalMode) pollParams else allParams
        var failed = false
        var index = 0
        outer@ while (!stop[0] && index < params.size) {
            val batch = ArrayList<ParameterDescriptor>()
            // Every request starts with the byte 34 and gets ids appended. replyLength counts one
            // leading reply byte plus, for each value, two id bytes and its value bytes.
            var request = byteArrayOf(34)
            var replyLength = 1
            var next: Int
            // Fills one batch. Values of known length are packed while the reply stays within 20
            // bytes: with two-byte values the total is 1+4+4+4+4 = 17 after four, and a fifth
            // would make 21, so that value opens the next batch. A value of unknown length
            // (byteCount 0) is added and ends the batch at once.
            while (true) {
                if (index < params.size) {
                    val param = params[index]
                    // -1 marks a value the ECU refused. It is skipped and not requested again.
                    if (param.byteCount < 0) {
                        index++
                        continue
                    }
                    if (replyLength + 2 + param.byteCount <= 20) {
                        // Meeting an unknown length after known ones forgets every learned length
                        // and ends this pass, so the next pass learns each value alone.
                        if (batch.isNotEmpty() && param.byteCount <= 0) {
                            resetLengths()
                            break@outer
                        }
                        batch.add(param)
                        request += byteArrayOf((param.id shr 8).toByte(), param.id.toByte())
                        replyLength += param.byteCount + 2
                        next = index + 1
                        if (param.byteCount > 0) {
                            index = next
                            continue
                        }
                    } else {
                        // The value that did not fit stays at index and opens the next batch.
                        next = index
                    }
                } else {
                    next = index
                }
                break
            }
            try {
                val data = link.sendChecked(request, 250L).data
                // A single-value batch may come back at any size, which is how unknown lengths are
                // learned. A larger batch must match the computed size exactly.
                if (data.size != replyLength) {
                    if (batch.size != 1) {
                        throw AssertionError("bad reply size")
                    }
                }
                var pos = 1
                for (param in batch) {
                    // Each value is preceded by its id, high byte first. The stored key is this
                    // echoed id.
                    val id = (data[pos + 1].toInt() and 0xff) + ((data[pos].toInt() and 0xff) shl 8)
                    pos += 2
                    // a value of unknown length takes the rest of the reply
                    if (param.byteCount <= 0) {
                        // For example, a 5-byte reply to one id leaves pos at 3, giving a length
                        // of 2.
                        param.byteCount = data.size - pos
                    }
                    val value = param.decode(data, pos)
                    pos += param.byteCount
                    values[id] = value
                }
                // Text is set on the main thread through lifecycleScope, reading values again by
                // each descriptor's id.
                lifecycleScope.launch {
                    for (param in batch) {
                        val raw = values[param.id] ?: continue
                        rowViews[param.id]?.second?.text = param.formatValue(raw)
                    }
                }
            } catch (e: Throwable) {
                // A refusal marks every value in the batch as unsupported until resetLengths
                // clears the marks.
                if (e is RejectedException) {
                    // not supported by this ECU, skip from now on
                    for (param in batch) {
                        param.byteCount = -1
                    }
                } else {
                    // Any other error ends this pass, and the loop in startUpdates calls again.
                    failed = true
                }
            }
            index = next
            if (failed) {
                break
            }
        }
        // A failure while stopping also forgets the learned lengths, so the next start learns them
        // again.
        if (failed && stop[0]) {
            resetLengths()
        }
    }

    // Reads OBD mode 1 PIDs, up to six per request
    private suspend fun pollObd(link: DeviceLink, stop: Array<Boolean>) {
        // supportMasks persists across passes, so support is queried only while it is empty.
        val supported = supportMasks
        val params = if (minimalMode) altPollParams else altParams
        var failed = false
        if (supported.isEmpty()) {
            // Groups are ids with the low five bits cleared, for example 12 → 0, 51 → 32 and 66 →
            // 64. Each group is queried once, in ascending order.
            val groups = params.map { it.id and 0x1f.inv() }.distinct().sorted()
            try {
                for (group in groups) {
                    if (stop[0]) {
                        break
                    }
                    // Each query is [1, group] with a 3000 ms timeout.
                    val data = link.sendQuery(byteArrayOf(1, group.toByte()), 3000L).data
                    // A 6-byte reply carries the 32-bit mask in bytes 2 to 5, most significant
                    // byte first. Replies of any other size store nothing for that group.
                    if (data.size == 6) {
                        supported[group] = (data[5].toInt() and 0xff) + ((data[4].toInt() and 0xff) shl 8) +
                                ((data[3].toInt() and 0xff) shl 16) + ((data[2].toInt() and 0xff) shl 24)
                    }
                }
            } catch (e: Throwable) {
                // A partial set of masks is dropped, so the next pass queries every group again.
                supported.clear()
                failed = true
            }
        }
        // With no mask nothing can be checked, so failed also skips the reading loop.
        if (supported.isEmpty()) {
            failed = true
        }
        var count = 0
        if (!failed) {
            var index = 0
            while (!stop[0] && index < params.size) {
                var request = byteArrayOf(1)
                var replyLength = 1
                val batch = ArrayList<ParameterDescriptor>()
                var next = index
                // Takes up to six supported ids per request. Unsupported ones are passed over and
                // never sent.
                while (next < params.size && batch.size < 6) {
                    val param = params[next]
                    val id = param.id
                    val mask = supported[id and 0x1f.inv()]
                    // Bit 32 - id%32 of the group's mask marks an id as supported: for 12 that is
                    // bit 20, and for 51 it is bit 13.
                    if (mask != null && (mask and (1 shl (32 - id % 32))) != 0) {
                        batch.add(param)
                        request += id.toByte()
                        // The reply holds one leading byte, then for each value one PID byte
                        // followed by byteCount value bytes.
                        replyLength += param.byteCount + 1
                    }
                    next++
                }
                // Only unsupported ids were left, so the pass ends.
                if (batch.isEmpty()) {
                    break
                }
                try {
                    val data = link.sendQuery(request, 250L).data
                    if (data.size != replyLength) {
                        throw AssertionError("bad size calculations")
                    }
                    count += batch.size
                    var pos = 1
                    for (param in batch) {
                        // Each value must be preceded by the PID requested in the same position,
                        // or the whole pass fails.
                        val pid = data[pos].toInt() and 0xff
                        pos++
                        if (param.id != pid) {
                            throw AssertionError(null)
                        }
                        val value = param.decode(data, pos)
                        pos += param.byteCount
                        values[pid] = value
                    }
                    lifecycleScope.launch {
                        for (param in batch) {
                            val raw = values[param.id] ?: continue
                            rowViews[param.id]?.second?.text = param.formatValue(raw)
                        }
                    }
                } catch (e: Throwable) {
                    failed = true
                }
                index = next
                if (failed) {
                    break
                }
            }
        }
        // Masks are forgotten only when a pass that was stopped read nothing or failed, so support
        // is queried again on the next start.
        if ((count == 0 || failed) && stop[0]) {
            supported.clear()
        }
    }

    /**
     * Appends one line for the short poll list to the log, first opening a new file when needed.
     */
    private suspend fun logCsv() {
        // The short list is logged whatever minimalMode is, chosen by the activity's current mode.
        val params = if ((requireActivity() as ActMain).useObd) altPollParams else pollParams
        var needHeader = false
        // Opening runs on the file thread, after any writes and closes queued before it.
        withContext(dispatcher) {
            // A switch between the OBD and proprietary sets starts a new file because the columns
            // differ. Identity comparison works because each set is a single companion array.
            if (logFileStream == null || activeParams !== params) {
                logFileStream?.close()
                // The file is named by the current time in milliseconds and placed in the app's
                // external files folder.
                val file = File(dataDir, "live" + System.currentTimeMillis() + ".csv")
                logFile = file
                logFileStream = FileOutputStream(file)
                activeParams = params
                needHeader = true
            }
        }
        if (needHeader) {
            // Columns are separated by tabs: time first, then each value's name.
            var header = "time"
            for (param in params) {
                header = header + "\t" + param.name
            }
            scope.launch { logFileStream?.write((header + "\n").toByteArray()) }
        }
        var line = sampleTime.toString()
        for (param in params) {
            val raw = values[param.id]
            // A value never read leaves an empty field, so the columns stay aligned.
            line = line + "\t" + (if (raw == null) "" else param.formatValue(raw))
        }
        // Header and line are queued on scope in this order, so the header is written first.
        scope.launch { logFileStream?.write((line + "\n").toByteArray()) }
    }

    /**
     * Builds the value table for the current mode unless the table already matches it, trims the
     * graph selection to the shown set, then refreshes the graph.
     */
    fun createRows() {
        val showGraph = ProState.licensed.value == true
        val list = selected
        // A licensed user with nothing chosen starts with RPM and TPS angle, looked up by the id
        // used in the active mode.
        if (showGraph && list.isEmpty()) {
            val rpm = currentParams()[if (!(requireActivity() as ActMain).useObd) 4144 else 12]
            if (rpm != null) {
                list.add(rpm)
            }
            val tps = currentParams()[if (!(requireActivity() as ActMain).useObd) 4148 else 17]
            if (tps != null) {
                list.add(tps)
            }
        }
        val useObd = (requireActivity() as ActMain).useObd
        val visible = if (minimalMode) {
            if (useObd) altPollParams else pollParams
        } else {
            if (useObd) altParams else allParams
        }
        // Switching to a smaller set drops chosen values it no longer shows.
        list.removeAll { !visible.contains(it) }
        val binding = binding
        if (binding != null) {
            val table = binding.table
            // Sets are compared by identity to name the layout.
            val key = when {
                visible == altParams -> 'O'
                visible == altPollParams -> 'o'
                visible == allParams -> 'M'
                visible == pollParams -> 'm'
                else -> throw AssertionError()
            }
            // The table is rebuilt only when the set changed or the view is new.
            if (key != layoutKey) {
                layoutKey = key
                table.removeAllViews()
                val pad2 = resources.getDimensionPixelSize(R.dimen.dp2)
                val pad4 = resources.getDimensionPixelSize(R.dimen.dp4)
                val pad16 = resources.getDimensionPixelSize(R.dimen.dp16)
                val context = binding.root.context
                for (i in visible.indices) {
                    val param = visible[i]
                    val row = TableRow(context)
                    row.layoutParams = TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Row backgrounds alternate between even and odd index.
                    row.setBackgroundColor(if (i % 2 == 0) 134217728 else 268435456)
                    val nameView = MyTextView(context, null, 0)
                    nameView.setEmojiCompatEnabled(false)
                    TextStyles.applyDefault(nameView)
                    val nameParams = TableRow.LayoutParams()
                    // Zero width with weight 1 splits each row evenly between name and value.
                    nameParams.width = 0
                    nameParams.weight = 1.0f
                    nameView.layoutParams = nameParams
                    nameView.maxLines = 1
                    // The first row gets no top padding.
                    nameView.setPadding(pad2, if (i == 0) 0 else pad4, 0, pad2)
                    nameView.includeFontPadding = false
                    nameView.text = param.name
                    // The descriptor kept in the tag is what onClick toggles in the graph
                    // selection.
                    nameView.tag = param
                    nameView.setOnClickListener(this)
                    row.addView(nameView)
                    val valueView = MyTextView(context, null, 0)
                    valueView.setEmojiCompatEnabled(false)
                    TextStyles.applyDefault(valueView)
                    val valueParams = TableRow.LayoutParams()
                    valueParams.width = 0
                    valueParams.weight = 1.0f
                    valueView.layoutParams = valueParams
                    valueView.maxLines = 1
                    valueView.setPadding(pad16, if (i == 0) 0 else pad4, 0, 0)
                    valueView.includeFontPadding = false
                    // Poll results find the value view through this map by id.
                    rowViews[param.id] = Pair(nameView, valueView)
                    row.addView(valueView)
                    table.addView(row)
                }
            }
        }
        updateGraph(true)
    }

    /**
     * Brings the graph's data sets in line with selected, recolours them when anything changed,
     * and tints each chosen name with its line colour. changed forces the recolouring.
     */
    fun updateGraph(changed: Boolean) {
        val binding = binding ?: return
        val graph = binding.graph
        // Without a licence the graph is hidden and the selection is left as it is.
        if (ProState.licensed.value != true) {
            graph.visibility = View.GONE
            return
        }
        var dirty = changed
        // Drops choices that belong to the other mode's set, then data sets whose value is no
        // longer chosen. Any removal counts as a change.
        selected.removeAll { !currentParams().containsValue(it) }
        graph.sets.removeAll { set ->
            (!selected.contains(set.param)).also { if (it) dirty = true }
        }
        for (param in selected) {
            val existing = graph.sets.firstOrNull { it.param == param }
            if (existing == null) {
                val context = requireContext()
                val set = DataSet()
                // New sets start with inverted extreme bounds and an empty point list. The
                // descriptor's limits replace the first two unless they hold MAX_VALUE and
                // MIN_VALUE.
                set.minLimit = Float.MAX_VALUE
                set.maxLimit = Float.MIN_VALUE
                set.min = Float.MAX_VALUE
                set.max = Float.MIN_VALUE
                set.startTime = Long.MAX_VALUE
                set.points = ArrayList()
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                set.paint = paint
                paint.color = Color.BLACK
                // Line width is half a density-independent pixel, but at least one pixel.
                paint.strokeWidth = Math.max(1.0f, context.resources.displayMetrics.density * 0.5f)
                set.updateScale()
                set.recompute()
                set.param = param
                if (param.graphMin != Double.MAX_VALUE) {
                    set.minLimit = param.graphMin.toFloat()
                }
                if (param.graphMax != Double.MIN_VALUE) {
                    set.maxLimit = param.graphMax.toFloat()
                }
                graph.sets.add(set)
                graph.updateTimeRange()
                graph.invalidate()
                dirty = true
            }
        }
        if (dirty) {
            // Colours follow the set order: the first four sets get fixed colours and a fifth is
            // black.
            graph.sets.forEachIndexed { index, set ->
                set.paint.color = when (index) {
                    0 -> -6291456
                    1 -> -16736256
                    2 -> -16777056
                    3 -> -2130739200
                    else -> Color.BLACK
                }
            }
            graph.invalidate()
            // tint the name of each graphed value with its line colour
            for ((id, views) in rowViews) {
                val set = graph.sets.firstOrNull { id == it.param.id }
                val color = set?.paint?.color
                val background = if (!selected.contains(currentParams()[id])) {
                    // 0 is fully transparent, used for values that are not graphed.
                    0
                } else if (color != null) {
                    // Keeps the line's RGB and sets only the top alpha bit, so the name gets a
                    // half-transparent tint. A chosen value without a set gets the same alpha over
                    // black.
                    Int.MIN_VALUE or (color and 0xffffff)
                } else {
                    Int.MIN_VALUE
                }
                views.first.setBackgroundColor(background)
            }
        }
        // With no sets left the graph is hidden.
        graph.visibility = if (graph.sets.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Stops the poll loop and runs then once the loop has ended. The returned job lets callers
     * wait as well.
     */
    fun stopUpdates(then: (() -> Unit)?): Job {
        return lifecycleScope.launch {
            // The flag lets the loop end between requests. cancelAndJoin then cancels the job and
            // waits until it has ended.
            pollFlags?.set(0, true)
            refreshJob?.cancelAndJoin()
            refreshJob = null
            then?.invoke()
        }
    }

    /**
     * Returns a block without running it. When run, the block calls then, optionally forgets
     * learned lengths and support masks, and starts the poll loop if the link is open. Callers
     * hand it to stopUpdates so it runs after the old loop ends.
     */
    fun startUpdates(reset: Boolean, then: (() -> Unit)?): () -> Unit = {
        then?.invoke()
        if (reset) {
            resetLengths()
            supportMasks.clear()
        }
        val main = activity as ActMain?
        val link = main?.link
        if (main != null && link != null && main.isLinkOpen) {
            // With no open link nothing starts, and pollFlags keeps the old, already set array.
            val stop = arrayOf(false)
            pollFlags = stop
            refreshJob = lifecycleScope.launch {
                while (!stop[0]) {
                    // One pass reads the whole chosen set, so each pass has a single sample time.
                    sampleTime = System.currentTimeMillis()
                    if (main.useObd) {
                        pollObd(link, stop)
                    } else {
                        pollEcu(link, stop)
                    }
                    // Logging is checked on each pass, so toggling it needs no restart.
                    if (logFileEnabled) {
                        logCsv()
                    }
                    // Samples the graph (points for Pro users only).
                    withContext(coroutineContext, GraphRefreshJob(this@LiveDataFragment, null, 1) as suspend CoroutineScope.() -> Unit)
                }
            }
        }
    }

    override fun onPause() {
        // Only the stop is requested here, and the loop ends asynchronously.
        stopUpdates(null)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Stopping first ends any loop left running before a new one starts.
        stopUpdates { startUpdates(false, null).invoke() }
    }

    override fun onReady() {
        super.onReady()
        // Restarting with reset relearns everything for the newly connected ECU.
        // A page not on screen only forgets, as onResume starts its loop.
        if (isResumed) stopUpdates(startUpdates(true, null)) else onConnectionChanged()
    }

    override fun syncCheckBox() {
        super.syncCheckBox()
        // A changed OBD mode clears values and selection and rebuilds the table for the other set.
        if (binding != null && (layoutKey == 'O' || layoutKey == 'o') != isUseObd) ClearGraphAction(this, true, null).invoke()
    }

    /**
     * When no link is open, forgets learned lengths and support masks so the next ECU is learned
     * afresh. With a link open it changes nothing.
     */
    private fun onConnectionChanged() {
        val main = activity as ActMain?
        if (main?.isLinkOpen != true) {
            resetLengths()
            supportMasks.clear()
        }
    }

    /**
     * Toggles the tapped value in the graph selection. A sixth pick is ignored rather than
     * replacing an earlier one.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        // Only name views get this listener, and each carries its descriptor as tag.
        val param = view.tag as ParameterDescriptor
        val list = selected
        if (!list.contains(param)) {
            if (list.size < 5) {
                list.add(param)
            }
        } else {
            list.remove(param)
        }
        updateGraph(true)
    }

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        super.onCheckedChanged(button, isChecked)
        val id = button.id
        // Any other button is left to the base class.
        if (id != R.id.csv && id != R.id.minimal) {
            return
        }
        when (button.id) {
            R.id.minimal -> {
                minimalMode = isChecked
                // The hint dialog appears until it is first dismissed, which saves the flag.
                if (isChecked && !AppState.shownMinimal) {
                    MaterialAlertDialogBuilder(requireActivity())
                        .setMessage("Display less values for faster update.")
                        .setOnDismissListener { AppState.shownMinimal = true; AppState.save() }
                        .show()
                }
            }
            R.id.csv -> {
                logFileEnabled = isChecked
                // Switching logging off closes the file, after the lines already queued.
                if (!isChecked) scope.launch(block = GraphRefreshJob(this@LiveDataFragment, null, 0) as suspend CoroutineScope.() -> Unit)
                // The folder hint is shown the same way, once.
                if (isChecked && !AppState.shownCSV) {
                    MaterialAlertDialogBuilder(requireActivity())
                        .setMessage("Record CSV to folder ${dataDir.path}")
                        .setOnDismissListener { AppState.shownCSV = true; AppState.save() }
                        .show()
                }
            }
        }
        // After either change the loop is restarted with createRows run in between, so the table
        // matches the new mode before polling resumes.
        val refresh: () -> Unit = { createRows() }
        stopUpdates(startUpdates(false, refresh))
    }
}
