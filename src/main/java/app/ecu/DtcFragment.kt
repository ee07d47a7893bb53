/*
 * Shows diagnostic trouble codes in a card holding a header text and a table. On view creation it
 * restores the last saved list, read time, identifier and OBD flag from AppState.dtcPrefs and
 * renders them through showDtcs, the one rendering path. The read, clear and buffer-clear buttons
 * launch jobs in lifecycleScope, and isUseObd picks between the OBD and non-OBD variants. Since
 * binding is nulled when the view is destroyed, showDtcs and syncCheckBox do nothing once the view
 * is gone.
 */
package app.ecu

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TableRow
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.pelderex.vespadiag.databinding.FrgdtcsBinding
import app.prefs.AppState
import app.util.JsonUtil
import com.squareup.moshi.Types
import com.pelderex.lib.widgets.MyTextView
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.miu.DTC
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

private const val KEY_TIME = "time"
private const val KEY_LIST = "list"
private const val KEY_VIN = "vin"
private const val KEY_ISOBD = "isObd"

@SuppressLint("DefaultLocale", "SetTextI18n")
class DtcFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set only between onCreateView and onDestroyView, so every use goes through a null check.
     */
    private var binding: FrgdtcsBinding? = null
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.frgdtcs, group, false)
        val binding = FrgdtcsBinding.bind(view)
        this.binding = binding
        binding.bufClear.setOnClickListener(this)
        binding.dtcClear.setOnClickListener(this)
        binding.dtcRead.setOnClickListener(this)
        val prefs = AppState.dtcPrefs
        val json = prefs.getString(KEY_LIST, null)
        // stored list is read leniently; any parse failure counts as no list
        val stored: List<DTC>? = if (!json.isNullOrEmpty()) {
            try {
                JsonUtil.moshi.adapter<List<DTC>>(Types.newParameterizedType(List::class.java, DTC::class.java))
                    .lenient().fromJson(json)
            } catch (e: Throwable) {
                null
            }
        } else null
        // Passes expected as true, so a saved empty list adds no "(none)" line. A missing time key
        // reads as 0, which also leaves the header empty and hides the card.
        showDtcs(
            stored ?: listOf(),
            prefs.getLong(KEY_TIME, 0L),
            prefs.getString(KEY_VIN, null),
            true,
            prefs.getBoolean(KEY_ISOBD, false)
        )
        (activity as ActMain).lifecycleHelper.addTip(R.id.useObd, 1040, "obdDtc", "OBD2 compatibility mode")
        return binding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun syncCheckBox() {
        super.syncCheckBox()
        // Buffer clearing is offered only outside OBD mode, which matches the bufClear branch in
        // onClick.
        binding?.bufClear?.visibility = if (!isUseObd) View.VISIBLE else View.GONE
    }

    fun showDtcs(list: List<DTC>, readTime: Long, id: String?, expected: Boolean, isObd: Boolean) {
        val binding = binding ?: return
        val textView = binding.text
        val table = binding.table
        // A header appears only for a nonzero read time, and for an empty list only when expected
        // is false. For example, a nonzero time with a list and id "X" gives the formatted
        // date-time, a newline, then "X".
        var info = if (readTime != 0L && (list.isNotEmpty() || !expected))
            "${DateFormat.getDateTimeInstance().format(Date(readTime))}${if (id.isNullOrEmpty()) "" else "\n$id"}"
        else ""
        // With expected false and an empty list, "(none)" is appended even when info was empty, so
        // the text becomes "\n\n(none)" and stays visible.
        if (list.isEmpty() && !expected) info = info + "\n\n(none)"
        textView.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
        textView.text = info
        table.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        table.removeAllViews()
        // The card is hidden only when both the header and the list are empty.
        binding.dtcCard.visibility = if (info.isNotEmpty() || list.isNotEmpty()) View.VISIBLE else View.GONE
        val rowPadHoriz = resources.getDimensionPixelSize(R.dimen.dp2)
        val rowPadVert = resources.getDimensionPixelSize(R.dimen.dp4)
        val codePadHoriz = resources.getDimensionPixelSize(R.dimen.dp8)
        val monospace = Typeface.create("sans-serif-light", Typeface.NORMAL)
        for ((i, dtc) in list.withIndex()) {
            val row = TableRow(activity as ActMain)
            table.addView(row)
            // These are ARGB values, so 0x08 shl 24 is 0x08000000 and 0x10 shl 24 is 0x10000000.
            // Even rows get the fainter black tint and odd rows the stronger one.
            row.setBackgroundColor((if (i % 2 == 0) 0x08 else 0x10).shl(24))
            row.isBaselineAligned = true
            val codeView = codeTextView(row).apply {
                setPadding(rowPadHoriz, rowPadVert, 0, rowPadVert)
                // For example, code "P0123" with subCode "1A" gives "P0123-1A", while a null or
                // empty subCode leaves just the code.
                val label = dtc.code + if (dtc.subCode.isNullOrEmpty()) "" else "-${dtc.subCode}"
                val spannable = SpannableString(label)
                spannable.setSpan(TypefaceSpan("monospace"), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = spannable
            }
            codeTextView(row).apply {
                (layoutParams as TableRow.LayoutParams).apply {
                    width = 0
                    weight = 1f
                }
                setPadding(codePadHoriz, rowPadVert, 0, rowPadVert)
                setTypeface(monospace)
                val codeSize = codeView.textSize
                setTextSize(TypedValue.COMPLEX_UNIT_PX, codeSize)
                // Text shrinks uniformly from the code cell's size down to half of it, in steps of
                // 5%. For a 40px code size that is a range of 20 to 40px with 2px steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, Math.round(codeView.textSize * 0.5f), Math.round(codeSize),
                    Math.round(codeView.textSize * 0.05f), TypedValue.COMPLEX_UNIT_PX
                )
                text = " "
                // In OBD mode only codes starting with "P0" are looked up. Unknown codes and
                // skipped lookups keep the single-space text.
                if (!isObd || dtc.code.startsWith("P0"))
                    DTC.KNOWN_CODES[dtc.code]?.let { text = it }
            }
            codeTextView(row).apply {
                setPadding(codePadHoriz, rowPadVert, rowPadHoriz, rowPadVert)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, codeView.textSize * 0.8f)
                // The third cell is empty for active codes and reads "(old)" at 80% of the code
                // size otherwise.
                text = if (dtc.active) "" else "(old)"
            }
        }
    }

    /**
     * Each cell is added to the row before its layout params are touched, so they are already
     * TableRow.LayoutParams, which the casts here and in showDtcs rely on.
     */
    private fun codeTextView(row: TableRow): MyTextView =
        MyTextView(activity as ActMain, null, 0).apply {
            row.addView(this)
            (layoutParams as TableRow.LayoutParams).height = TableRow.LayoutParams.MATCH_PARENT
            maxLines = 1
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Each call launches a new coroutine in lifecycleScope and passes force and the state callback
     * through unchanged.
     */
    fun requestDtcs(force: Boolean, state: (() -> Unit)?) {
        if (!isUseObd) lifecycleScope.launch { ReadFaultsJob(force, this@DtcFragment, state).run() }
        else lifecycleScope.launch { readObdDtcs(force, state) }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        super.onCheckedChanged(buttonView, isChecked)
        // Only the useObd box triggers a re-read, and with force false.
        if (buttonView.id == R.id.useObd) requestDtcs(false, null)
    }

    override fun onClick(v: View?) {
        // A null view returns before any branch runs.
        when (v?.id ?: return) {
            R.id.dtcRead -> requestDtcs(true, null)
            R.id.dtcClear ->
                if (!isUseObd) lifecycleScope.launch { DtcClearCoroutine(this@DtcFragment).run() }
                else lifecycleScope.launch { ClearObdFaultsJob(this@DtcFragment).run() }
            R.id.bufClear -> lifecycleScope.launch { ClearFaultsJob(this@DtcFragment).run() }
        }
    }
}
