/*
 * Exercises the Live tab under Robolectric with a CanableStandIn whose ECU reports 1500 RPM.
 * live() connects and opens the tab. The helpers read the shown table as name to value, tap a
 * parameter's name, and list every frame the ECU received as "id:hexbytes". The tests cover the
 * polled values and the size of each ECU batch, the OBD mode's mask reads, the short list and its
 * one-time hint, the CSV log, and the graph. The graph fills only when a pro purchase sits in
 * BillingClient.testPurchases, which the @After hook empties so no test inherits another's
 * licence.
 */
package app.ecu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertSame
import app.billing.ProState
import app.graph.DataSet
import app.graph.Point
import com.android.billingclient.api.BillingClient
import com.pelderex.lib.widgets.GraphView
import com.android.billingclient.api.Purchase
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class LiveTabTest {
    /**
     * JUnit makes a new instance per test, so each test starts from its own ECU at 1500 RPM and
     * may change rpm freely.
     */
    private val canable = CanableStandIn().also { it.ecu.rpm = 1500 }

    /**
     * testPurchases is shared between tests; it is cleared under its own lock, the same lock the
     * tests take when adding to it.
     */
    @After
    fun unpaid() = synchronized(BillingClient.testPurchases) { BillingClient.testPurchases.clear() }

    /** Connects and opens the Live tab; returns its page. */
    private fun live(): LiveDataFragment {
        val main = Bike.connect(Bike.start(canable))
        Bike.tab(main, 1)
        // Tab index 1 is the Live page; single() throws if the fragment manager holds no
        // LiveDataFragment or more than one.
        return main.supportFragmentManager.fragments.filterIsInstance<LiveDataFragment>().single()
    }

    /** Ticks "OBD2 compatibility mode" on the DTC tab. */
    private fun obd(main: ActMain) {
        // The OBD checkbox lives on the DtcFragment. Clicking it switches the whole activity, and
        // the 100 ms idle lets that switch land before callers assert on it.
        main.supportFragmentManager.fragments.filterIsInstance<DtcFragment>().single().requireView().findViewById<View>(R.id.useObd)!!.performClick()
        Bike.idle(100)
    }

    /** Cancels the dialog that shows [text], waiting for it. */
    private fun cancelDialog(text: String) {
        // A lambda, so each call searches again. The first dialog whose texts, joined by newlines,
        // contain the text wins, which lets the wait below poll until it appears.
        val shows = { Bike.dialogs().firstOrNull { Bike.texts(it.window!!.decorView).joinToString("\n").contains(text) } }
        assertTrue(Bike.idleUntil(5000) { shows() != null })
        shows()!!.cancel()
    }

    /**
     * Each row's first child is the name TextView; tapName clicks these, and the graph test reads
     * their tag as the ParameterDescriptor.
     */
    private fun nameViews(page: LiveDataFragment) = page.binding!!.table.let { t -> (0 until t.childCount).map { (t.getChildAt(it) as TableRow).getChildAt(0) as TextView } }

    /** The shown table: name to value. */
    private fun rows(page: LiveDataFragment): Map<String, String> = page.binding!!.table.let { t ->
        (0 until t.childCount).map { t.getChildAt(it) as TableRow }.associate { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }
    }

    private fun tapName(page: LiveDataFragment, name: String) {
        nameViews(page).first { it.text.toString() == name }.performClick()
        Bike.idle(50)
    }

    /**
     * Read under the list's lock; ids are printed in hex without padding, so id 0x7A0 with bytes
     * 22 10 30 reads "7a0:221030".
     */
    private fun requests(): List<String> = synchronized(canable.ecu.requests) {
        canable.ecu.requests.map { it.first.toString(16) + ":" + it.second.joinToString("") { b -> "%02x".format(b) } }
    }

    @Test
    fun ecuValuesFollowTheBikeAndUnsupportedIdsAreDropped() {
        // The table is expected to show this raw 1990 as "2.0".
        canable.ecu.liveRaw[0x1039] = 1990
        val page = live()
        // Fuel Inj 1.990 rounds up into the whole part
        assertTrue(Bike.idleUntil { rows(page)["RPM"] == "1500" && rows(page)["Eng Temp"] == "85" && rows(page)["Fuel Inj"] == "2.0" })
        canable.ecu.rpm = 2250
        // Counts read requests to 0x7A0 whose hex holds "1100"; it is a lambda so it can be
        // counted again after later idling.
        val asked = { requests().count { it.startsWith("7a0:22") && it.contains("1100") } }
        // Waiting for two successive RPM changes proves several polling passes ran and each
        // re-read the value.
        assertTrue(Bike.idleUntil(30000) { rows(page)["RPM"] == "2250" })
        canable.ecu.rpm = 3000
        assertTrue(Bike.idleUntil(30000) { rows(page)["RPM"] == "3000" })
        // 0x1100 is no id of this ECU: refused, never asked again in later passes (an earlier test
        // in this JVM may have taught the shared parameter table already); no value shown.
        val n = asked()
        assertTrue(n <= 1)
        // 1.5 s more of polling must add no request for 0x1100.
        Bike.idle(1500)
        assertEquals(n, asked())
        assertEquals("", rows(page)["Kilometers"])
        // every batch's reply fits in 20 bytes (0x62 + per id 2 bytes echo + its value length)
        val sizes = mapOf(0x1100 to 0, 0x1101 to 0) + canable.ecu.liveLengths
        assertTrue(requests().filter { it.startsWith("7a0:22") }.all { r ->
            r.substring(6).chunked(4).sumOf { 2 + (sizes[it.toInt(16)] ?: 0) } + 1 <= 20 })
        // the loop stops with the page
        Bike.tab(page.requireActivity() as ActMain, 3)
        // The 500 ms lets a pass already in flight finish; after that the request count must hold
        // still for a full second.
        Bike.idle(500)
        val count = requests().size
        Bike.idle(1000)
        assertEquals(count, requests().size)
    }

    @Test
    fun obdModeReadsTheSupportMasksThenUpToSixPids() {
        // OBD mode is switched on from the DTC tab before the Live tab opens, so the page polls in
        // OBD mode from its start.
        val main = Bike.connect(Bike.start(canable))
        obd(main)
        assertTrue(main.useObd)
        Bike.tab(main, 1)
        val page = main.supportFragmentManager.fragments.filterIsInstance<LiveDataFragment>().single()
        // In OBD mode RPM shows with one decimal ("1500.0"), unlike the ECU mode's "1500".
        assertTrue(Bike.idleUntil { rows(page)["RPM"] == "1500.0" && rows(page)["O2 & Trim 1"] == "0.5v  0%" })
        assertEquals("12.6", rows(page)["Volts"])
        val obd = requests().filter { it.startsWith("7df:01") }
        // The first three mode-01 requests ask for PIDs 00, 20 and 40, in that order.
        assertEquals(listOf("7df:0100", "7df:0120", "7df:0140"), obd.take(3))
        // After the 6 characters "7df:01" each PID takes 2 hex characters, so at most 12
        // characters means at most six PIDs per request.
        assertTrue(obd.drop(3).all { it.length - 6 <= 12 })
    }

    @Test
    fun minimalShowsTheShortListAndItsHintOnce() {
        val page = live()
        // The full list has 55 rows; the short list that follows has 10.
        assertEquals(55, page.binding!!.table.childCount)
        page.binding!!.minimal.performClick()
        cancelDialog("Display less values for faster update.")
        Bike.idle(100)
        assertEquals(10, page.binding!!.table.childCount)
        assertTrue(Bike.idleUntil { rows(page)["RPM"] == "1500" })
        // Two more clicks turn the short list off and on again; the hint must not come back.
        page.binding!!.minimal.performClick()
        page.binding!!.minimal.performClick()
        Bike.idle(200)
        assertFalse(Bike.allDialogText().contains("Display less values"))
    }

    @Test
    fun csvLogHasTheHeaderAndARowPerPass() {
        val page = live()
        page.binding!!.csv.performClick()
        // Starting the log shows a dialog naming the folder; cancelling it still leaves the log
        // running.
        cancelDialog("Record CSV to folder ")
        val dir = page.requireContext().getExternalFilesDir(null)!!
        // singleOrNull gives null while no live<digits>.csv exists, and also if more than one
        // does.
        val file = { dir.listFiles { f -> f.name.matches(Regex("live\\d+\\.csv")) }!!.singleOrNull() }
        // The header plus at least three rows; up to 40 s is allowed for the passes to run.
        assertTrue(Bike.idleUntil(40000) { (file()?.readLines()?.size ?: 0) >= 4 })
        page.binding!!.csv.performClick()
        Bike.idle(300)
        // The second click stops logging and drops the stream.
        assertNull(page.logFileStream)
        val lines = file()!!.readLines()
        // The file must be unchanged 500 ms later, so nothing is written after the stop.
        Bike.idle(500)
        assertEquals(lines, file()!!.readLines())
        assertEquals("time\tRPM\tTPS °\tIgn Adv (applied)\tFuel Inj\tLambda 1 Trim\tLambda 1 Adapt\tEng Temp\tRoad speed\tEng mode\tTPS state", lines[0])
        // Rows with an empty RPM column are skipped. Every other row must have the header's 11
        // tab-separated fields, RPM 1500, Eng Temp 85 at index 7, and a positive time.
        val full = lines.drop(1).map { it.split("\t") }.filter { it[1].isNotEmpty() }
        assertTrue(full.size >= 2)
        assertTrue(full.all { it.size == 11 && it[1] == "1500" && it[7] == "85" && it[0].toLong() > 0 })
    }

    @Test
    fun graphTakesTappedValuesAndGetsPointsForPro() {
        synchronized(BillingClient.testPurchases) {
            BillingClient.testPurchases.add(Purchase("{\"productId\":\"pro\",\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":true}", ""))
        }
        val page = live()
        // The pro licence must be seen before tapping names, since without it the graph stays
        // hidden and empty.
        assertTrue(Bike.idleUntil { ProState.licensed.value == true })
        val graph = page.binding!!.graph
        val ids = { graph.sets.map { it.param.id } }
        // A name is tapped only when its parameter's id is not already graphed, because a tap on a
        // graphed name removes its set.
        for (name in listOf("RPM", "Volts", "TPS °", "Eng Temp", "Air temp", "Gear")) if (!ids().contains((nameViews(page).first { it.text == name }.tag as ParameterDescriptor).id)) tapName(page, name)
        assertEquals(5, graph.sets.size)
        assertEquals(View.VISIBLE, graph.visibility)
        // Tapping a graphed name again removes its set.
        tapName(page, "Volts")
        assertFalse(ids().contains(0x103C))
        val rpm = graph.sets.first { it.param.id == 0x1030 }
        val tps = graph.sets.first { it.param.id == 0x1034 }
        // The wait needs at least three RPM points and TPS points with two different values before
        // checking the latest RPM.
        assertTrue(Bike.idleUntil { rpm.points.size >= 3 && tps.points.map { it.value }.distinct().size >= 2 })
        assertEquals(1500f, rpm.points.last().value)
        // the OBD mode switch clears the graph (ClearGraphAction): new lines for the OBD RPM and TPS
        obd(page.requireActivity() as ActMain)
        // After the OBD switch the graph holds exactly ids 12 and 17, as new set objects.
        assertEquals(listOf(12, 17), ids())
        assertFalse(graph.sets.contains(rpm))
    }

    @Test
    fun withoutProTheGraphStaysHidden() {
        val page = live()
        // The wait lets any dialog shown on connect appear before it is recorded, so the tap can
        // be shown to open none.
        Bike.idle(500)
        val shown = Bike.dialog()
        tapName(page, "RPM")
        Bike.idle(500)
        assertEquals(View.GONE, page.binding!!.graph.visibility)
        assertTrue(page.binding!!.graph.sets.isEmpty())
        assertSame(shown, Bike.dialog())
    }

    @Test
    fun graphSummaryAndTouchValueLineUseTheSetsValues() {
        // The view is built alone, without an activity. The Canvas subclass below records every
        // text and line drawn while still drawing them.
        val graph = GraphView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build())
        graph.layout(0, 0, 800, 400)
        // Two points, at times 1000 and 3000 with values 10 and 30, prepared before the time range
        // is set.
        graph.sets.add(DataSet().apply { points = arrayListOf(Point(1000, 10f), Point(3000, 30f)); recompute(); updateScale() })
        graph.updateTimeRange()
        val texts = ArrayList<String>()
        val lines = ArrayList<FloatArray>()
        val canvas = object : Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts.add(text); super.drawText(text, x, y, paint) }
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) { lines.add(floatArrayOf(x0, y0, x1, y1)); super.drawLine(x0, y0, x1, y1, paint) }
        }
        // no touch line yet: the summary shows the last value
        graph.draw(canvas)
        // With no touch the summary reads "last (min-max)", here "30 (10-30)".
        assertTrue(texts.toString(), texts.contains("30 (10-30)"))
        // the value line at the touch (20, halfway between the axis' 10 and 30) is drawn halfway up the plot
        graph.showTouchValueLine = true
        graph.setTouch(2000)
        graph.draw(canvas)
        // x is 12 dp in pixels. Lines from x to the width minus x with equal y are the horizontal
        // lines across the plot.
        val x = graph.resources.displayMetrics.density * 12f
        val across = lines.filter { it[0] == x && it[2] == 800 - x && it[1] == it[3] }.map { it[1] }
        // the first is the time axis at the plot's bottom, the last the value line
        assertEquals((graph.resources.displayMetrics.density * 16f + across.first()) / 2, across.last(), 0.5f)
    }
}
