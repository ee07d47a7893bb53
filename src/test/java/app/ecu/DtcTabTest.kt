/*
 * Checks the DTCs tab against the ECU it is built on: reading codes in ECU and OBD mode, showing
 * the last saved read on reopen, clearing codes, clearing the fault buffer, and refusing while the
 * engine runs. connected() waits past the quiet read made after connecting. sent() lists every
 * request as hex text such as 7A0:19 02 FF, so tests can match exact requests and their order.
 */
package app.ecu

import android.widget.CheckBox
import android.widget.TableLayout
import app.prefs.AppState
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.CanableStandIn
import standin.EcuStandIn
import testing.Bike

/** The DTCs tab (tab 0) against the stand-in ECU, which holds P0301 (active), P0115-12 (stored) and C0510 (active). */
@RunWith(RobolectricTestRunner::class)
class DtcTabTest {
    private val ecu = EcuStandIn()

    /**
     * Each request becomes the CAN id in hex, a colon, then its bytes as two-digit hex separated
     * by spaces.
     */
    private fun sent() = synchronized(ecu.requests) { ecu.requests.map { "%X:".format(it.first) + it.second.joinToString(" ") { b -> "%02X".format(b) } } }

    /** Starts ActMain connected, and waits until the automatic quiet read after connecting has run. */
    private fun connected(): ActMain {
        val main = Bike.connect(Bike.start(CanableStandIn(ecu)))
        // check throws, with the request list as its message, if the quiet read never shows up.
        check(Bike.idleUntil { "7A0:19 02 FF" in sent() }) { sent().toString() }
        Bike.idle(1500)
        return main
    }

    private fun rows(main: ActMain): List<String> = main.findViewById<TableLayout>(R.id.table)!!.let { t ->
        (0 until t.childCount).map { Bike.texts(t.getChildAt(it)).joinToString("|") }
    }

    private fun done(): Boolean = ShadowToast.getTextOfLatestToast() == "Done"

    private fun useObd(main: ActMain) = main.findViewById<CheckBox>(R.id.useObd)!!.performClick()

    @Test
    fun readsEcuCodesIntoTheTable() {
        val main = connected()
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil { done() })
        // Codes come out in the ECU's order, with Coolant temp marked (old) as the stored one.
        assertEquals(listOf("P0301-00|Misfire", "P0115-12|Coolant temp|(old)", "C0510-00"), rows(main).map { it.replace(Regex("\\| +"), "") })
        // The three reads of the manual read are among the last seven requests, in any order.
        assertTrue(sent().takeLast(7).toString(), sent().takeLast(7).containsAll(listOf("7A0:22 F1 87", "7A0:22 F1 90", "7A0:19 02 FF")))
        // The read list is saved to dtcPrefs, where the reopened screen finds it.
        assertTrue(AppState.dtcPrefs.getString("list", "")!!.contains("P0115"))
        assertTrue(Bike.texts(main.findViewById<android.view.View>(R.id.text)!!).single().endsWith("CM295301 SW1.2.3"))
    }

    @Test
    fun readsObdCodesAndVin() {
        val main = connected()
        useObd(main) // the toggle reads the codes again, quietly, through the OBD job
        // 7DF:07 is the OBD request the toggle sends.
        assertTrue(Bike.idleUntil { "7DF:07" in sent() })
        Bike.idle(1000)
        // The quiet read ends without the Done toast.
        assertFalse(done())
        // Adds 0x0115 as a pending OBD code before the manual read.
        ecu.obdPending.add(0x0115)
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil { done() })
        // The OBD table lists three codes in this order, including the added pending P0115.
        assertEquals(listOf("P0420", "P0115|Coolant temp", "P0301|Misfire"), rows(main).map { it.replace(Regex("\\| +"), "") })
        assertTrue(Bike.texts(main.findViewById<android.view.View>(R.id.text)!!).single().endsWith(ecu.vin))
        // OBD mode is remembered in dtcPrefs.
        assertEquals(true, AppState.dtcPrefs.getBoolean("isObd", false))
    }

    @Test
    fun showsTheLastReadWhenReopened() {
        val main = connected()
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil { done() })
        main.finish()
        // A new ActMain, built after the first one finishes, shows the saved read without
        // connecting.
        val again = Robolectric.buildActivity(ActMain::class.java).setup().get()
        Bike.idle(300)
        assertEquals(3, rows(again).size)
        assertTrue(rows(again)[1].endsWith("(old)"))
    }

    @Test
    fun clearsCodesInEcuAndObdMode() {
        val main = connected()
        Bike.click(main, R.id.dtcClear)
        assertTrue(Bike.idleUntil { done() && main.findViewById<TableLayout>(R.id.table)!!.childCount == 0 })
        // ECU mode clears with the request 14 FF FF FF.
        assertTrue("7A0:14 FF FF FF" in sent())
        assertTrue(Bike.idleUntil { Bike.texts(main.findViewById<android.view.View>(R.id.text)!!).single().endsWith("(none)") })
        // A stored OBD code that the OBD clear must remove.
        ecu.obdStored.add(0x0301)
        useObd(main)
        Bike.idle(1500)
        Bike.click(main, R.id.dtcClear)
        // OBD mode clears with a 7DF:04 request and empties the table.
        assertTrue(Bike.idleUntil { "7DF:04" in sent() && rows(main).isEmpty() })
        assertTrue(ecu.obdStored.isEmpty())
    }

    @Test
    fun clearsTheFaultBuffer() {
        val main = connected()
        val before = sent().size
        Bike.click(main, R.id.bufClear)
        assertTrue(Bike.idleUntil { "7A0:32 01" in sent() })
        // After the click, the 31, 33 and 32 requests with 01 go out in this order, with 33 01
        // sent twice.
        assertEquals(listOf("7A0:31 01", "7A0:33 01", "7A0:33 01", "7A0:32 01"), sent().drop(before).filter { it.matches(Regex("7A0:3[123] 01")) })
        assertTrue(ecu.faults.isEmpty())
        assertTrue(Bike.idleUntil { main.progressDialog == null && rows(main).isEmpty() })
    }

    @Test
    fun refusesWithTheEngineRunningAndShowsRejections() {
        val main = connected()
        // With the engine running, the buffer clear must be refused before any 31 request is sent.
        ecu.rpm = 1500
        Bike.click(main, R.id.bufClear)
        assertTrue(Bike.idleUntil { Bike.allDialogText().contains("Please stop the engine") })
        assertFalse(sent().any { it.startsWith("7A0:31") })
        Bike.clickDialogButton("Close")
        // Every 0x19 request is now answered with refusal code 0x22, which the screen must report
        // as rejected.
        ecu.refuse[0x19] = 0x22
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil { Bike.allDialogText().contains("rejected") })
    }
}
