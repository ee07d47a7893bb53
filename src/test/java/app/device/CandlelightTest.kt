/*
 * Runs the same fault and live-data checks as over the CANable, but through a candleLight adapter
 * plugged in after the app starts, with its ECU set to 1500 rpm. The tests check that the adapter
 * is opened at 500000 bit/s, that the fault table and the RPM row fill from the bike, and that the
 * link closes when the toggle is tapped. A read that fails while connecting must be reported and
 * must close the adapter.
 */
package app.device

import android.widget.CompoundButton
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.ecu.LiveDataFragment
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import standin.CandlelightStandIn
import testing.Bike

/** The candleLight (gs_usb) adapter in place of the SLCAN CANable, with the same bike behind it. */
@RunWith(RobolectricTestRunner::class)
class CandlelightTest {
    /**
     * The engine speed that the RPM row on the live data tab must show.
     */
    private val candle = CandlelightStandIn().also { it.ecu.rpm = 1500 }

    /** Starts the app, plugs the candleLight in and taps the connect toggle. */
    private fun connected(): ActMain {
        val main = Bike.start(canable = null)
        candle.plugIn(RuntimeEnvironment.getApplication())
        return Bike.connect(main)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast() ?: ""

    private fun rows(t: TableLayout) = (0 until t.childCount).map { t.getChildAt(it) }

    @Test
    fun readsFaultsAndLiveValuesAsOverSlcanAndCloses() {
        val main = connected()
        assertTrue(candle.open)
        assertEquals(500_000, candle.bitrate)
        assertTrue(Bike.idleUntil { toast() == "Candlelight connected" })
        assertTrue(Bike.idleUntil { synchronized(candle.ecu.requests) { candle.ecu.requests.any { it.first == 0x7A0 && it.second[0] == 0x19.toByte() } } })
        // Leaves time for the automatic quiet read after connecting to finish before the manual
        // read.
        Bike.idle(1500)
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil { toast() == "Done" })
        // Cells are joined with | and any | followed by spaces is dropped, so padded empty cells
        // vanish; for example P0301-00|Misfire|   gives P0301-00|Misfire.
        assertEquals(listOf("P0301-00|Misfire", "P0115-12|Coolant temp|(old)", "C0510-00"),
            rows(main.findViewById(R.id.table)!!).map { Bike.texts(it).joinToString("|").replace(Regex("\\| +"), "") })
        Bike.tab(main, 1)
        val page = main.supportFragmentManager.fragments.filterIsInstance<LiveDataFragment>().single()
        // Finds the table row whose first cell reads RPM and returns the text of its second cell.
        val rpm = { rows(page.binding!!.table).map { it as TableRow }.first { (it.getChildAt(0) as TextView).text == "RPM" }.let { (it.getChildAt(1) as TextView).text.toString() } }
        assertTrue(Bike.idleUntil { rpm() == "1500" })
        Bike.click(main, R.id.connectInToolbar)
        assertTrue(Bike.idleUntil { main.link == null && !candle.open })
    }

    /**
     * A read that fails while connecting is reported (once connected, the app reports errors
     * silently): the screen only gets to run once the adapter has closed.
     */
    @Test
    fun aFailedReadSaysSoAndDropsTheLink() {
        val main = Bike.start(canable = null)
        candle.babbling = true
        candle.plugIn(RuntimeEnvironment.getApplication())
        // Clicked directly rather than through Bike.connect, since this connect is expected to
        // fail.
        main.findViewById<CompoundButton>(R.id.connectInToolbar)!!.performClick()
        val link = main.link!!
        val end = System.currentTimeMillis() + 10000
        // Polls the link's state on the test thread without idling the main looper, for up to 10
        // seconds of real time, until it reaches 0.
        while (link.state != 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        // The latest toast is passed as the failure message.
        assertTrue(toast(), Bike.idleUntil { toast().startsWith("Failed candlelight read") })
        assertFalse(candle.open)
        assertTrue(Bike.idleUntil { main.link == null })
    }
}
