/*
 * Draws one or more DataSet time series as line charts inside a margin-framed plot. It adds a
 * dashed time grid, a value grid and rotated value labels taken from the first set, a centered
 * headline and summary, time labels along the bottom, and an optional vertical touch line. Its
 * state sits in public fields: the full range timeMin..timeMax, the visible window
 * timeMinView..timeMaxView that zoom and scroll move within it, and touchLine, the time marked by
 * a tap. Callers fill sets and call updateTimeRange, which resets the window; onTouchEvent turns
 * one-finger drags into scrolling or touch-line moves and two-finger drags into zoom, both going
 * through setVisibleRange and setTouch, and invalidate merges redraw requests through the dirty
 * flag. onSizeChanged creates the text and touch paints that onDraw uses, so it must run before
 * the first draw.
 */
package com.pelderex.lib.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.os.BundleCompat
import app.graph.DataSet
import app.util.AppHolder
import util.Numbers
import app.util.TimeFormat
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.Date
import kotlin.math.max
import kotlin.math.min

class GraphView(context: Context, attrs: AttributeSet) : View(context, attrs, 0) {
    /**
     * Converts dp to pixels for margins, stroke widths, text sizes and the 8 dp tap and drag
     * thresholds.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * The setter redraws only when the text actually changes; onDraw shows a non-empty value as
     * the first centered line at the top.
     */
    var msg : String? = null
        set(value) {
            if (value != field) {
                field = value
                invalidate()
            }
        }
    /**
     * The first set drives the value grid, the left value labels and the touch value line; the
     * second set gets the right-hand labels.
     */
    var sets: MutableList<DataSet> = ArrayList()
    /**
     * Long.MAX_VALUE marks a range that is not set yet; onTouchEvent checks for it before zooming
     * or scrolling, and updateTimeRange turns an empty result into 0.
     */
    var timeMin = Long.MAX_VALUE
    var timeMax: Long = 0
    /**
     * The visible window; onDraw maps it onto the plot width, and Long.MAX_VALUE or 0 for the
     * start switches the bottom label to plain seconds.
     */
    var timeMinView = Long.MAX_VALUE
    var timeMaxView: Long = 0
    /**
     * Long.MAX_VALUE and 0 both mean no touch line: the summary and the touch drawing skip either
     * value.
     */
    var touchLine = Long.MAX_VALUE
    /**
     * X of the first finger down, compared on release to tell a tap (under 8 dp of movement) from
     * a drag.
     */
    private var touchDownX = 0f

    private val backgroundPaint = Paint()
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private lateinit var titlePaint: Paint
    private lateinit var labelPaint: Paint
    private lateinit var touchPaint: Paint
    private val marginX: Float
    private val marginTop: Float
    /**
     * Not final because onSizeChanged sets it to the label text height plus 2 dp; the value set in
     * init applies only until then.
     */
    private var marginBottom: Float
    var linesH: List<Any> = ArrayList()
    var linesV: List<Any> = ArrayList()
    var linesXY: List<Any> = ArrayList()
    var stickers: List<Any> = ArrayList()
    var showSummary = true
    var showTouchTime = true
    var showTouchValueLine = false
    /**
     * Number of time intervals for the dashed vertical lines; 0 turns them off.
     */
    var gridHsteps = 10
    /**
     * Value spacing of the horizontal grid for the first set; 0 makes onDraw choose a step from
     * the axis range.
     */
    var gridVstep = 0f

    /**
     * Reused buffer of segment endpoints, four floats (x0, y0, x1, y1) per segment; it only grows.
     */
    private var seg = FloatArray(0)

    /**
     * True while a redraw is pending, so repeated invalidate calls collapse into one; volatile
     * because invalidate can run off the main thread. It starts true, so calls made before the
     * first onDraw are dropped.
     */
    @Volatile
    private var dirty = true
    /**
     * Calls View.invalidate directly, bypassing the dirty check in the override below.
     */
    private val invalidateTask = Runnable {
        super.invalidate()
    }

    /**
     * Maps pointer id to its latest x; onTouchEvent adds at most two ids.
     */
    private val activePointers = HashMap<Int,Float>()

    private val rangeListeners = ArrayList<WeakReference<Any>>()
    private val touchListeners = ArrayList<WeakReference<Any>>()

    init{
        // No background drawable, since onDraw paints every part of the view itself.
        setBackground(null)
        backgroundPaint.color = Color.WHITE

        gridPaint.color = 0xFF808080.toInt()
        gridPaint.strokeWidth = density * 1.0f

        dashPaint.strokeWidth = density * 1.0f
        // The dash effect is used only from API 28 on; older releases get a solid translucent line
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            dashPaint.color = 0xFFAAAAAA.toInt()
            dashPaint.pathEffect = DashPathEffect(floatArrayOf( density * 1f, density * 6f), 0f)
        } else
            dashPaint.color = 0x30AAAAAA
        marginX = density * 12.0f
        marginTop = density *  16.0f
        marginBottom = density * 10
    }

    /**
     * Min over startTime and max over endTime of all sets. With no sets both end up 0. Always resets the visible
     * window to the full range, so any zoom is discarded.
     */
    fun updateTimeRange() {
        var min = Long.MAX_VALUE
        var max = 0L
        for (ds in sets) {
            min = Math.min(min, ds.startTime)
            max = Math.max(max, ds.endTime)
        }
        if (min == Long.MAX_VALUE) min = 0
        // Redraws only when the full range changed; setVisibleRange below makes its own redraw
        // request.
        if (!(timeMin == min && timeMax == max)) {
            timeMin = min
            timeMax = max
            invalidate()
        }
        setVisibleRange(timeMin, timeMax)
    }

    fun moveTouchToFirstPointer() {
        // Needs at least one tracked pointer. It takes the x of the first key in HashMap order and
        // maps it to a time, (x - marginX) * msPerPx + timeMinView; for example a view of 0..10000
        // over a 1000 px plot with marginX 12 maps x 512 to 5000.
        val x = activePointers[activePointers.keys.toIntArray()[0]]!!
        setTouch(Math.round((x - marginX) * ((timeMaxView - timeMinView) / (width - marginX * 2.0)) + timeMinView))
    }

    /**
     * Picks a format from both spans: a full range over a week with a view over two days gives the
     * local date; otherwise a full range over a day gives the UTC date; otherwise the view span
     * picks a duration format, e.g. a 12 h range viewed over 30 min uses formatDuration(0, ms,
     * true).
     */
    private fun formatTimeLabel(ms:Long): String {
        val fullSpan = timeMax - timeMin
        if (fullSpan > 1000*60*60*24*7 && timeMaxView - timeMinView > 1000*60*60*24*2)
            return TimeFormat.localDateFormat.get()!!.format(Date(ms))
        else if (fullSpan > 1000*60*60*24)
            return TimeFormat.utcDateFormat.get()!!.format(Date(ms))
        else {
            val viewSpan = timeMaxView - timeMinView
            if (viewSpan > 1000 * 60 * 60) return TimeFormat.formatDuration(0,ms,false)
            else if (viewSpan > 1000 * 60) return TimeFormat.formatDuration(0,ms,true)
            else return TimeFormat.formatDuration(3,ms,true)
        }
    }

    /**
     * Does not clamp to timeMin..timeMax; callers clamp before calling, and equal bounds leave
     * everything untouched.
     */
    fun setVisibleRange(min:Long, max:Long) {
        if (timeMinView != min || timeMaxView != max) {
            timeMinView = min
            timeMaxView = max

            invalidate()

            val listeners = ArrayList<Any>()
            for (reference in rangeListeners) {
                // any live listener fails with a ClassCastException.
                if (reference.get() != null) throw ClassCastException()
            }
            val iterator = listeners.iterator()
        }
    }

    /**
     * Returns early while a redraw is already pending; onDraw clears the flag. On the main thread
     * it calls View.invalidate directly, and from other threads it posts invalidateTask through
     * AppHolder.mainHandler.
     */
    override fun invalidate() {
        if (dirty) return
        dirty = true

        if (Looper.getMainLooper() == Looper.myLooper()) {
            super.invalidate()
        }
        else {
            AppHolder.mainHandler.post(invalidateTask)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Cleared first so any invalidate made during or after this draw schedules another frame.
        dirty = false

        val w = width
        val h = height

        backgroundPaint.color = 0xFFFFFFFF.toInt()
        // The four margin strips are painted before the plot area; the side strips reach one pixel
        // further down so they meet the bottom strip.
        canvas.drawRect(0f, 0f, w.toFloat(), marginTop, backgroundPaint)
        canvas.drawRect(0f, h - marginBottom, w.toFloat(), h.toFloat(), backgroundPaint)
        canvas.drawRect(0f, marginTop, marginX, h - marginBottom + 1, backgroundPaint)
        canvas.drawRect(w - marginX-1, marginTop, w.toFloat(), h - marginBottom + 1, backgroundPaint)

        // fill the plot area.
        backgroundPaint.color = 0xFFF8F8F8.toInt()
        canvas.drawRect(marginX, marginTop, w - marginX, h - marginBottom, backgroundPaint)

        // draw grid
        val scaleX = (getWidth() - 2 * marginX) / (timeMax - timeMin).toFloat()
        if (gridHsteps > 0) {
            // Vertical time lines are spaced over the full range timeMin..timeMax, not the visible
            // window. Example: timeMin 1500, range 10000, 10 steps: timeStep 1000, rounded start 2000,
            // first line at 3000.
            val timeStep = Math.round(((timeMax - timeMin).toFloat() / gridHsteps).toDouble())
            if (timeStep > 0)
            {
                // round up to a second.
                val seconds = 1000L
                val roundup = (timeMin + seconds - 1) / seconds * seconds
                // The first line sits one step after the rounded start, so none is drawn at the
                // left edge, and the loop stops before timeMax.
                var lineTime = roundup + timeStep
                while (lineTime < timeMax) {
                    val x = marginX + (lineTime - timeMin) * scaleX
                    canvas.drawLine(x, getHeight() - marginBottom - density * 2, x, marginTop + density * 2, dashPaint)
                    lineTime += timeStep
                }
            }
        }
        canvas.drawLine(marginX, h - marginBottom, w - marginX, h - marginBottom, gridPaint)
        canvas.drawLine(marginX, marginTop, marginX, h - marginBottom, gridPaint)
        // The right axis appears only with a second set, which is the one that gets the right-hand
        // labels.
        if (sets.size > 1)
            canvas.drawLine(w - marginX, marginTop, w - marginX, h - marginBottom, gridPaint)

        // draw trend lines

        var trendLines = 0
        // Pixels per millisecond of the visible window; data segments and the touch line use this
        // scale.
        val scaleX2 = (w - 2 * marginX) / (timeMaxView - timeMinView).toFloat()
        var titleOffset = 0f
        var summary = ""
        var yForSummaryCalc = 0f
        sets.forEachIndexed { index, ds ->
            if (index == 0) {
                // draw grid.
                val plotHeight = getHeight() - (marginBottom + marginTop)
                var range = ds.axisMax - ds.axisMin
                val scale = plotHeight / range

                var step = gridVstep
                // Normalizes the range to one leading digit and picks a divisor from it. Example:
                // range 37 gives r 3.7 with m 10, rounded up to 4, divisor 4, so step 10; range
                // 0.5 becomes 5 with m 0.1, divisor 5, step 0.1. A zero range keeps div 4 and m 1
                // and gives step 0, so no grid lines.
                if (step == 0f) {
                    var div = 4f
                    var m = 1f
                    if (range != 0f) {
                        while (range < 10) {
                            range *= 10
                            m /= 10
                        }
                        var r = Math.ceil(range.toDouble()).toFloat()
                        while (r > 10) {
                            r /= 10; m *= 10
                        }
                        range = Math.ceil(r.toDouble()).toFloat()
                        when (range.toInt()) {
                            3 -> div = 6f
                            9 -> div = 6f
                            5 -> div = 5f
                            6 -> div = 6f
                            7 -> div = 3.5f
                        }
                    }

                    step = range * m / div
                }

                if (step > 0) {
                    var p = ds.axisMin
                    if (p < 0) {
                        var gy = Math.floor((p / step).toDouble()).toFloat() * step
                        if (gy == ds.axisMin) gy += step
                        p = gy
                    }
                    // don't draw grid line on axis.
                    if (p == ds.axisMin) p += step
                    // Lines stop below axisMax; y is measured up from the bottom margin relative
                    // to axisMin.
                    while (p < ds.axisMax) {
                        val y = getHeight() - marginBottom - (p - ds.axisMin) * scale
                        canvas.drawLine(marginX + 2 * density, y, getWidth() - marginX - 2 * density, y, dashPaint)
                        p += step
                    }
                }
            }

            // Pixels per value unit for this set; each set is scaled to its own axisMin..axisMax.
            val yScale = (h - (marginBottom + marginTop)) / (ds.axisMax - ds.axisMin)
            var touchValue = 0f

            // Sets with no points, or with startTime still Long.MAX_VALUE, draw nothing but still
            // get labels and summary.
            if (!ds.points.isEmpty() && ds.startTime != Long.MAX_VALUE) {
                val points = ds.points
                // points.size - 1 segments at four floats each; the buffer is replaced only when
                // too small.
                val count = (points.size - 1) * 4
                if (seg.size < count) seg = FloatArray(count)
                var i = 0
                var prev = points[0]

                // The early break depends on points being in ascending time order.
                for (ix in 1 until points.size) {
                    // No need to draw stuff outside of visible range.
                    if (prev.time > timeMaxView) break
                    val cur = points[ix]
                    if (cur.time > timeMinView) {
                        var t0: Long
                        var t1 = cur.time
                        var v0: Float
                        var v1: Float
                        // Segments crossing the right edge are cut there by linear interpolation:
                        // prev (0, 10) and cur (100, 20) with timeMaxView 50 give v1 = 10 * 0.5 +
                        // 10 = 15 at t1 = 50.
                        if (t1 > timeMaxView) {
                            t0 = prev.time
                            v0 = prev.value
                            v1 = (cur.value - v0) * ((timeMaxView - t0).toFloat() / (t1 - t0)) + v0
                            t1 = timeMaxView
                        } else {
                            t0 = prev.time
                            // Segments crossing the left edge are cut the same way: with
                            // timeMinView 25 the same points give v0 = 10 * 0.25 + 10 = 12.5 at t0
                            // = 25.
                            if (t0 < timeMinView) {
                                v1 = cur.value
                                v0 = (v1 - prev.value) * ((timeMinView - t0).toFloat() / (t1 - t0)) + prev.value
                                t0 = timeMinView
                            } else {
                                v0 = prev.value
                                v1 = cur.value
                            }
                        }
                        val base = h - marginBottom
                        seg[i] = marginX + (t0 - timeMinView) * scaleX2
                        seg[i + 1] = base - (v0 - ds.axisMin) * yScale
                        seg[i + 2] = marginX + (t1 - timeMinView) * scaleX2
                        seg[i + 3] = base - (v1 - ds.axisMin) * yScale
                        // Checks only when a previous segment exists (i >= 4): if the previous and
                        // current segments are both flat within 0.25 px and at the same height, i
                        // does not advance, so the current slot is overwritten by the next
                        // segment.
                        if (i + 4 >= 8 && Math.abs(seg[i - 3] - seg[i - 1]) < 0.25f && Math.abs(seg[i + 1] - seg[i + 3]) < 0.25f && Math.abs(seg[i - 3] - seg[i + 1]) < 0.25f) {
                            // two flat segments at the same height: extend the previous one.
                            seg[i - 2] = seg[i + 2]
                        } else {
                            i += 4
                        }
                        // The value under the touch line is interpolated on the segment containing
                        // it, using the clipped ends: t0 0, v0 10, t1 100, v1 20 and touchLine 30
                        // give 13.
                        if (prev.time <= touchLine && touchLine <= cur.time) {
                            val off = touchLine - t0
                            val off2 = t1 - t0
                            if (off2 == 0L) touchValue = v0 else touchValue = (v1 - v0) * off / off2 + v0
                        }
                        // Draws in chunks of 1000 floats (250 segments), then refills the buffer
                        // from the start.
                        if (i >= 1000) {
                            canvas.drawLines(seg, 0, i, ds.paint)
                            seg[0] = seg[i - 2]
                            seg[1] = seg[i - 1]
                            i = 0
                        }
                    }
                    prev = cur
                }

                if (i > 0) canvas.drawLines(seg, 0, i, ds.paint)
            }
            // Only the first two sets get value labels: index 0 on the left, index 1 on the right.
            if (trendLines < 2) { // We draw only the left/rightmost axis.
                trendLines++
                val labelX: Float
                if (index == 0) labelX = marginX - labelPaint.textSize * 0.2f
                else labelX = w - marginX + labelPaint.textSize
                // Labels are rotated -90 degrees so text runs upward; RIGHT alignment keeps the
                // axisMax label below its anchor, and LEFT keeps the axisMin label above it. Zero
                // and axisMin labels are added only when axisMin is not 0.
                val labelValues = arrayListOf(ds.axisMax)
                val labelAligns = arrayListOf(Paint.Align.RIGHT)
                if (ds.axisMin != 0.0f) {
                    labelValues.add(0f) // add a label for zero.
                    labelAligns.add(Paint.Align.CENTER)
                    labelValues.add(ds.axisMin) // add a label for the minimum.
                    labelAligns.add(Paint.Align.LEFT)
                }
                labelValues.forEachIndexed { ix, v ->
                    val labelY = h - marginBottom - (v - ds.axisMin) * yScale
                    canvas.save()
                    canvas.rotate(-90f, labelX, labelY)
                    labelPaint.textAlign = labelAligns[ix]
                    val text = Numbers.trim0(v)
                    canvas.drawText(text, labelX, labelY, labelPaint)
                    canvas.restore()
                }
            }

            if (showSummary && !(ds.points.isEmpty() && ds.min == 0f && ds.max == 0f)) {
                // Summary string.

                val shownValue = if (touchLine != 0L && touchLine != Long.MAX_VALUE) touchValue else if (ds.points.isEmpty()) 0f else ds.points[ds.points.size-1].value
                // Sets are joined with four spaces; each entry reads "value (max)" when the
                // minimum is 0, otherwise "value (min-max)".
                if (summary.isNotEmpty()) summary += "    "
                summary += Numbers.trim0(shownValue)
                val storedMin = ds.min
                // A minimum still at Float.MAX_VALUE is shown as 0.
                val min = if (storedMin == Float.MAX_VALUE) 0f else storedMin
                val max = ds.max

                val minStr = Numbers.trim0(min)
                val maxStr = Numbers.trim0(max)

                if (min == 0f)
                    summary += " (" + maxStr + ")"
                else
                    summary += " (" + minStr + "-" + maxStr + ")"
            }
            // Keeps the first set's touch value for the horizontal value line drawn after the
            // loop.
            if (index == 0)
                yForSummaryCalc = touchValue
        }

        // Baseline for the bottom labels, 2 dp above the bottom edge inside the bottom margin.
        val textY = h - density * 2

        // entries of the line and sticker lists are rejected with an exception.
        if (sets.isNotEmpty() && linesH.isNotEmpty()) {
            val iterator = linesH.iterator()
        }
        val linesVIterator = linesV.iterator()
        if (sets.isNotEmpty() && linesXY.isNotEmpty()) {
            val iterator = linesXY.iterator()
        }
        if (stickers.isNotEmpty()) {
            val iterator = stickers.iterator()
        }

        // draw headline.
        val msg = this.msg
        // titleOffset moves the summary one text line down when a headline is present.
        if (!msg.isNullOrEmpty()) {
            canvas.drawText(msg, w / 2f, titlePaint.textSize + titleOffset, titlePaint)
            titleOffset += titlePaint.textSize
        }
        if (summary.isNotEmpty()) {
            canvas.drawText(summary, w / 2f, titlePaint.textSize + titleOffset, titlePaint)
        }

        // time labels.
        if (timeMinView > 0 && timeMinView != Long.MAX_VALUE) {
            labelPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(formatTimeLabel(timeMinView), marginX, textY, labelPaint)
            if (timeMaxView > 0 && timeMaxView != Long.MAX_VALUE && timeMaxView != timeMinView) {
                labelPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(formatTimeLabel(timeMaxView), w - marginX, textY, labelPaint)
            }
        } else {
            labelPaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(String.format("%.1f", timeMaxView / 1000f), w - marginX, textY, labelPaint)
        }

        // draw touch line, if one.
        if (touchLine > 0 && touchLine != Long.MAX_VALUE && timeMinView <= touchLine && touchLine < timeMaxView) {
            val x = marginX + (touchLine - timeMinView) * scaleX2
            canvas.drawLine(x, marginTop, x, h - marginBottom, touchPaint)
            if (showTouchTime) {
                val touchTimeText: String
                val viewSpan = timeMaxView - timeMinView
                val touchTime = touchLine
                // The format here depends on the view span alone: over 3 days gives the local
                // date, over 1 day the UTC date, and shorter spans use durations as in
                // formatTimeLabel.
                if (viewSpan > 1000*60*60*24*3) touchTimeText = TimeFormat.localDateFormat.get()!!.format(Date(touchTime))
                else if (viewSpan > 1000*60*60*24) touchTimeText = TimeFormat.utcDateFormat.get()!!.format(Date(touchTime))
                else if (viewSpan > 1000*60*60) touchTimeText =  TimeFormat.formatDuration(0,touchTime,false)
                else if (viewSpan > 1000*60) touchTimeText = TimeFormat.formatDuration(0,touchTime,true)
                else touchTimeText = TimeFormat.formatDuration(3,touchTime,true)

                labelPaint.textAlign = Paint.Align.CENTER
                val textWidth = labelPaint.measureText(touchTimeText)
                // Keeps the RGB of the plot fill color still set on backgroundPaint and sets alpha
                // to 0xCC for two side bands, each 15% of the text width, then draws an opaque box
                // under the text itself.
                this.backgroundPaint.color = this.backgroundPaint.color and 0xFFFFFF or 0xCC000000.toInt()
                canvas.drawRect(x-textWidth*1.3f/2,textY-labelPaint.textSize+gridPaint.strokeWidth,x-textWidth/2,h.toFloat(), backgroundPaint)
                canvas.drawRect(x+textWidth/2,textY-labelPaint.textSize+gridPaint.strokeWidth,x+textWidth*1.3f/2,h.toFloat(), backgroundPaint)
                this.backgroundPaint.color = this.backgroundPaint.color and 0xFFFFFF or 0xFF000000.toInt()
                canvas.drawRect(x-textWidth/2,textY-labelPaint.textSize+gridPaint.strokeWidth,x+textWidth/2,h.toFloat(), backgroundPaint)
                canvas.drawText(touchTimeText, x, textY, labelPaint)
            }
            // Uses the first set's scale and the value kept in yForSummaryCalc, drawing the line
            // with labelPaint.
            if (showTouchValueLine) {
                // Show the value at the touch line as a horizontal line with its label.
                val ds = sets[0]
                val valueScale = (h - (marginTop + marginBottom)) / (ds.axisMax-ds.axisMin)
                val y = h-marginBottom - (yForSummaryCalc - ds.axisMin) * valueScale
                canvas.drawLine(marginX, y, w-marginX, y, labelPaint)
                canvas.save()
                canvas.rotate(-90f,marginX-labelPaint.textSize * 0.2f, y)
                labelPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(Numbers.trim0(yForSummaryCalc),marginX-labelPaint.textSize * 0.2f, y, labelPaint)
                canvas.restore()
            }
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState: it sets the full range directly, then the
     * window and touch line through their setters, and unwraps superState before passing it on.
     * Any other state type goes to super unchanged.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        var saved = state
        if (saved is Bundle)
        {
            val timeMin = saved.getLong("timeMin")
            val timeMax = saved.getLong("timeMax")
            if (this.timeMin != timeMin || this.timeMax != timeMax) {
                this.timeMin = timeMin
                this.timeMax = timeMax
                invalidate()
            }
            val timeMinView = saved.getLong("timeMinView")
            val timeMaxView = saved.getLong("timeMaxView")
            setVisibleRange(timeMinView, timeMaxView)
            val touch = saved.getLong("touchLine")
            setTouch(touch)
            saved = BundleCompat.getParcelable(saved, "superState", Parcelable::class.java)
        }
        super.onRestoreInstanceState(saved)
    }

    /**
     * Paints are rebuilt on every size change. Text sizes are capped by width: with density 2 and
     * w 240 the title is min(28, 20) = 20 px and labels are min(26, 13.3) = 13.3 px, so
     * marginBottom becomes 17.3 px.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        titlePaint.color = Color.BLACK
        titlePaint.textSize = minOf(14*density, w/12.0f)
        titlePaint.textAlign = Paint.Align.CENTER

        labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        labelPaint.color = Color.BLACK
        labelPaint.textSize = minOf(13*density, w/18.0f)
        labelPaint.textAlign = Paint.Align.RIGHT
        marginBottom = labelPaint.textSize + 2 * density

        touchPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        touchPaint.color = Color.BLACK
        touchPaint.strokeWidth = 1.5f * density
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()

        // Keys must match those read in onRestoreInstanceState.
        bundle.putParcelable("superState", super.onSaveInstanceState())
        bundle.putLong("timeMin", timeMin)
        bundle.putLong("timeMax", timeMax)
        bundle.putLong("timeMinView", timeMinView)
        bundle.putLong("timeMaxView", timeMaxView)
        bundle.putLong("touchLine", touchLine)

        return bundle
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)
        // Returns true for the handled actions so that later events of the same gesture are
        // delivered.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN
            -> {
                if (activePointers.isEmpty()) {
                    touchDownX = event.getX(event.actionIndex)

                    // sticker entries are rejected with an exception.
                    if (this.stickers.isNotEmpty()) {
                        val iterator = this.stickers.iterator()
                    }
                }

                val pointerId = event.getPointerId(event.actionIndex)

                // A third finger is ignored, while a repeated down for a tracked id just updates
                // its x.
                if (activePointers.contains(pointerId) || activePointers.size < 2) {
                    val x = event.getX(event.actionIndex)

                    activePointers.put(pointerId, x)
                }
            }
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_UP
            -> {
                // A tap is only a release of the single tracked pointer within 8 dp of touchDownX;
                // moveTouchToFirstPointer runs before removal, so it still sees that pointer's x.
                if (activePointers.size == 1) {
                    val x = event.getX(event.actionIndex)
                    val moved = touchDownX - x
                    if (Math.abs(moved) < density * 8f) {
                        // a tap without movement sets the touch line.
                        moveTouchToFirstPointer()
                    }
                }
                activePointers.remove(event.getPointerId(event.actionIndex))
            }
            MotionEvent.ACTION_MOVE -> {
                // Snapshot of the previous positions, both to detect movement and to compute drag
                // and pinch deltas.
                val xOld = HashMap(activePointers)
                // update x values of active pointers
                val pointerCount = event.pointerCount
                for (i in 0 until pointerCount) {
                    val id = event.getPointerId(i)
                    if(activePointers.containsKey(id))
                        activePointers[id] = event.getX(i)
                }
                // Does nothing without a non-empty full range or when no tracked x changed.
                if (timeMin < timeMax && timeMin != Long.MAX_VALUE && activePointers != xOld) {
                    // Branches on the event's pointer count, so with three or more fingers on
                    // screen neither branch runs.
                    if (event.pointerCount == 2) {
                        // zoom & scroll
                        val pointerIds = activePointers.keys.toIntArray()
                        if (pointerIds.size < 2) return true
                        val oldXs = floatArrayOf(
                            min(xOld[pointerIds[0]]!!,xOld[pointerIds[1]]!!),
                            max(xOld[pointerIds[0]]!!,xOld[pointerIds[1]]!!)
                        )
                        val newXs = floatArrayOf(
                            min(activePointers[pointerIds[0]]!!,activePointers[pointerIds[1]]!!),
                            max(activePointers[pointerIds[0]]!!,activePointers[pointerIds[1]]!!)
                        )
                        if (!Arrays.equals(newXs,oldXs)) {
                            fun plotWidth () : Double { return getWidth() - marginX * 2.0 }
                            // Keeps the times under both fingers fixed. Example: view 0..10000
                            // over 1000 px, fingers move from 200,400 to 100,500: oldTimes 2000..4000, oldSpan
                            // 2000, new fraction 0.4, so newSpan 5000; newStart = 2000 - 0.1*5000 = 1500,
                            // giving view 1500..6500.
                            val msPerPx = ((timeMaxView - timeMinView) / plotWidth())
                            val oldTimes = doubleArrayOf(
                                timeMinView + (oldXs[0] - marginX) * msPerPx,
                                timeMinView + (oldXs[1] - marginX) * msPerPx
                            )
                            val oldSpan = oldTimes[1] - oldTimes[0]
                            val newFractions = doubleArrayOf(
                                (newXs[0] - marginX) / plotWidth(),
                                (newXs[1] - marginX) / plotWidth()
                            )
                            // The span stays between 1000 ms and the full range; the start and end
                            // are then clamped separately to timeMin and timeMax, so near an edge
                            // the window can come out narrower.
                            val newSpan = Math.min(Math.max(oldSpan / ((newXs[1] - newXs[0])/plotWidth()),1000.0),(timeMax-timeMin).toDouble())
                            val newStart = Math.round(oldTimes[0] - newFractions[0] * newSpan)
                            setVisibleRange(
                                Math.max(
                                    timeMin,
                                    newStart
                                ), min(timeMax, Math.round(newStart + newSpan))
                            )
                        }
                    } else if (event.pointerCount == 1) {
                        // scroll and adjust touch.
                        val pointerIds = activePointers.keys.toIntArray()
                        if (pointerIds.isEmpty()) return true
                        val oldX = xOld[pointerIds[0]]!! - marginX
                        val newX = activePointers[pointerIds[0]]!! - marginX

                        val plotPx = getWidth() - 2.0 * marginX
                        val msPerPx = ((timeMaxView - timeMinView) / plotPx)
                        // Pixel offset of the touch line from the plot's left edge; a drag
                        // starting within 8 dp of it moves the touch line instead of scrolling.
                        val touchX = (touchLine - timeMinView) / msPerPx
                        if (Math.abs(oldX - touchX) < density * 8f)
                            moveTouchToFirstPointer()
                        else if (newX != oldX) {
                            val span = (timeMaxView - timeMinView)
                            // Dragging right moves the window earlier: at 10 ms/px a 30 px drag
                            // shifts the start back 300 ms. The start is held at timeMin, and an
                            // end past timeMax shifts the window back so it keeps its span.
                            var start = Math.max(Math.round(timeMinView - (newX - oldX) * msPerPx), timeMin)
                            var end = start + span
                            if (end > timeMax) {
                                start = timeMax - span
                                end = timeMax
                            }
                            setVisibleRange(start, end)
                        }
                    }
                }
            }
            else -> return super.onTouchEvent(event)
        }

        return true
    }

    /**
     * Unchanged times do nothing; otherwise the new time is stored and a redraw is requested.
     */
    fun setTouch(time: Long) {
        if (touchLine != time) {
            touchLine = time
            invalidate()
            val listeners = ArrayList<Any>()
            for (reference in touchListeners) {
                // any live listener fails with a ClassCastException.
                if (reference.get() != null) throw ClassCastException()
            }
            val iterator = listeners.iterator()
        }
    }
}
