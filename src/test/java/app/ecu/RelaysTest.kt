/*
 * Tests the Relays tab (index 2) against a CanableStandIn ECU. relaysTab waits out the jobs that
 * run on connect. confirm clicks a relay button and accepts its "Are you sure?" dialog, and sent
 * filters the ECU's requests to 0x7A0 by their first byte. Each relay must set its output to 3 and
 * then back to 0, whether its wait runs out or is cancelled. The engine-checked relays refuse
 * while the engine runs, and a refused request shows its bytes and still ends in an attempt to
 * switch off.
 */
package app.ecu

import android.view.View
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class RelaysTest {
    private val canable = CanableStandIn()
    private val ecu = canable.ecu

    /** Connects, lets the jobs the app runs on connect finish (their progress messages would cover the relays' busy message), shows the tab. */
    private fun relaysTab(): ActMain {
        val main = Bike.connect(Bike.start(canable))
        // Counts requests whose first byte is not 0x3E; polling every 1.5 s, at most 20 times,
        // stops once a round adds none.
        val work = { ecu.requests.count { it.second[0] != 0x3E.toByte() } }
        for (i in 0 until 20) {
            val n = work()
            Bike.idle(1500)
            if (n == work()) break
        }
        Bike.tab(main, 2)
        return main
    }

    private fun confirm(main: ActMain, button: Int) {
        Bike.click(main, button)
        assertTrue(Bike.idleUntil(30000) { Bike.dialogText().contains("Are you sure?") })
        Bike.clickDialogButton("Confirm")
    }

    /**
     * sid is compared as a byte, so values above 0x7F still match.
     */
    private fun sent(sid: Int) = ecu.requests.filter { it.first == 0x7A0 && it.second[0] == sid.toByte() }

    @Test
    fun fanRunsForItsTimeThenSwitchesOff() {
        val main = relaysTab()
        confirm(main, R.id.fan)
        assertTrue(Bike.idleUntil(20000) { ecu.outputs[0x507A] == 3 })
        assertTrue(Bike.dialogText().contains("Sending"))
        // One second later the output must still be on, proving the job waits before switching
        // off.
        Bike.idle(1000)
        assertEquals(3, ecu.outputs[0x507A])
        assertTrue(Bike.idleUntil(30000) { ecu.outputs[0x507A] == 0 })
        // The log holds exactly the on and the off, in that order.
        assertEquals(listOf(0x507A to 3, 0x507A to 0), ecu.outputLog)
        assertTrue(Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "Done" })
        assertFalse(Bike.dialogText().contains("Sending"))
    }

    @Test
    fun eachRelaySwitchesItsOutputAndCancelDuringTheWaitStillSwitchesItOff() {
        val main = relaysTab()
        // Each button paired with the output code it must switch.
        val relays = listOf(R.id.fan to 0x507A, R.id.headlight to 0x500C, R.id.fuelPump to 0x5005, R.id.injector1 to 0x5008,
            R.id.injector2 to 0x5009, R.id.lambda1 to 0x5007, R.id.lambda2 to 0x5012, R.id.coil1 to 0x5002,
            R.id.coil2 to 0x5003, R.id.mil to 0x5011, R.id.canister to 0x507D, R.id.idleStep to 0x5004)
        for ((button, code) in relays) {
            // Cleared per relay so each check sees only that relay's pair.
            ecu.outputLog.clear()
            confirm(main, button)
            assertTrue(Bike.idleUntil(20000) { ecu.outputs[code] == 3 })
            Bike.clickDialogButton("Cancel")
            // every wait is 5 s or more; the output goes off before that
            assertTrue(Bike.idleUntil(4000) { ecu.outputs[code] == 0 })
            assertEquals(listOf(code to 3, code to 0), ecu.outputLog)
            assertTrue(Bike.idleUntil { ShadowToast.getTextOfLatestToast() == "Done" })
            // Reset so the next relay's wait needs a fresh "Done".
            ShadowToast.reset()
        }
        // the engine-check relays read the engine state first
        assertTrue(sent(0x22).any { it.second.contentEquals(byteArrayOf(0x22, 0x10, 0x30)) })
    }

    @Test
    fun engineCheckRelaysStopWhileTheEngineRunsAndRejectionsShowTheError() {
        // The engine runs from before connecting, so the engine check refuses at once.
        ecu.rpm = 1500
        val main = relaysTab()
        Bike.click(main, R.id.injector1)
        assertTrue(Bike.idleUntil(30000) { Bike.dialogText().contains("Please stop the engine") })
        // The refusal comes before any output request (0x2F) is sent.
        assertTrue(sent(0x2F).isEmpty())
        Bike.clickDialogButton("Close")
        // the fan needs no engine check; the ECU refuses the request
        ecu.refuse[0x2F] = 0x22
        confirm(main, R.id.fan)
        assertTrue(Bike.idleUntil(20000) { Bike.dialogText().contains("Command 7A0: 2F 50 7A 03 rejected") })
        assertTrue(Bike.dialogText().contains("Error"))
        // after the failure the job still tried to switch the output off
        assertTrue(sent(0x2F).any { it.second.contentEquals(byteArrayOf(0x2F, 0x50, 0x7A, 0x00)) })
        // Both requests were refused, so the ECU logged no switching.
        assertTrue(ecu.outputLog.isEmpty())
    }

    @Test
    fun obdModeShowsButtons2InsteadOfTheRelays() {
        val main = relaysTab()
        val page = main.supportFragmentManager.fragments.filterIsInstance<RelaysFragment>().single().requireView()
        // ECU mode shows the relay buttons (buttons3); the OBD switch hides them and shows
        // buttons2.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.buttons3)!!.visibility)
        page.findViewById<View>(R.id.useObd)!!.performClick()
        Bike.idle(200)
        assertEquals(View.GONE, page.findViewById<View>(R.id.buttons3)!!.visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.buttons2)!!.visibility)
    }
}
