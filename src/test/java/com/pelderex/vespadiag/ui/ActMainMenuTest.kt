/*
 * Tests ActMain's toolbar menu and the connection test run before ECU jobs. menu() clicks an item
 * through Robolectric's activity shadow and idles 300 ms. The tests check the pages opened, the
 * version and USB dialogs, and when the connected-cable item shows in the overflow. They also
 * check the support email and its attached report, and the failure dialogs when the ECU refuses
 * the session or stays silent.
 */
package com.pelderex.vespadiag.ui

import android.content.Intent
import android.net.Uri
import com.pelderex.vespadiag.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CanableStandIn
import testing.Bike

/** The toolbar menu of ActMain, and the connection test that guards the ECU jobs. */
@RunWith(RobolectricTestRunner::class)
class ActMainMenuTest {
    /**
     * A getter, so each use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun menu(main: ActMain, id: Int) {
        shadowOf(main).clickMenuItem(id)
        Bike.idle(300)
    }

    @Test
    fun helpAndPrivacyOpenTheirPages() {
        val main = Bike.start(canable = null)
        menu(main, R.id.docs)
        menu(main, R.id.privacy)
        // Drains the started activities until none remain, keeping the targets of view intents; a
        // set makes the check ignore their order.
        val pages = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString!! }.toList()
        assertEquals(setOf("https://diagtool.example/help", "https://www.diagtool.example/privacy.html"), pages.toSet())
    }

    @Test
    fun versionShowsNameDotCode() {
        val main = Bike.start(canable = null)
        menu(main, R.id.version)
        // "1.0.1" is the version name 1.0 followed by the code 1.
        assertTrue(Bike.dialogText(), Bike.dialogText().startsWith("Version\n1.0.1"))
    }

    @Test
    fun usbDevicesListsTheAttachedOnesOrSaysNone() {
        val main = Bike.start(canable = null)
        menu(main, R.id.allUsb)
        assertTrue(Bike.dialogText().contains("No devices of any type found."))
        Bike.clickDialogButton("Close")
        // The device is plugged in after the first listing; opening the item again must list it.
        CanableStandIn().plugIn(app)
        menu(main, R.id.allUsb)
        assertTrue(Bike.dialogText(), Bike.dialogText().contains("CANable (standin)\nVID AD50 PID 60C4"))
    }

    /** Opens the toolbar's overflow menu, as a tap on its button does, and tells whether the item shows. */
    private fun shownInOverflow(main: ActMain, id: Int): Boolean {
        val toolbar = main.binding.toolbar
        // Hiding first makes each call reopen the overflow, so visibility is read as a fresh tap
        // would see it.
        toolbar.hideOverflowMenu()
        Bike.idle(100)
        toolbar.showOverflowMenu()
        Bike.idle(200)
        return toolbar.menu.findItem(id).isVisible
    }

    @Test
    fun connectedCableShowsOnlyWithALink() {
        val main = Bike.start(canable = null)
        assertFalse(shownInOverflow(main, R.id.connectedCable))
        CanableStandIn().plugIn(app)
        Bike.connect(main)
        assertTrue(shownInOverflow(main, R.id.connectedCable))
        menu(main, R.id.connectedCable)
        assertTrue(Bike.dialogText().startsWith("Connected cable\ncanable\nCANable\nstandin\nClose"))
    }

    @Test
    fun supportHandsTheReportToAMailApp() {
        val canable = CanableStandIn()
        val main = Bike.connect(Bike.start(canable))
        Bike.tab(main, 4)
        Bike.click(main, R.id.ecuInfo)
        // Loading the ECU info first lets the report include its ECU section.
        assertTrue(Bike.idleUntil { main.ecuInfo != null })
        menu(main, R.id.support)
        assertTrue(Bike.idleUntil { shadowOf(main).peekNextStartedActivity() != null })
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        // The report comes as a content Uri in EXTRA_STREAM and is read through the content
        // resolver.
        val attachment = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val report = String(app.contentResolver.openInputStream(attachment)!!.readBytes())
        // Report sections use CRLF line ends with values indented two spaces.
        for (part in listOf("Version:\r\n  1.0 (1)", "Phone:", "Cable:\r\n  hasDoneInit true", "  canable\r\n  CANable",
                "USB devices:\r\n  CANable (standin)", "ECU:\r\n  CM295301\r\n  SW1.2.3\r\n  HW MIU3G")) {
            assertTrue(report, report.contains(part))
        }
    }

    @Test
    fun refusedOrUnansweredSessionFailsTheConnectionTest() {
        val canable = CanableStandIn()
        val main = Bike.connect(Bike.start(canable))
        // Three seconds let the connect-time jobs finish before the session request is refused.
        Bike.idle(3000)
        // The ECU rejects session requests (0x10) with code 0x22, and the dialog must report the
        // command as rejected.
        canable.ecu.refuse[0x10] = 0x22
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil { Bike.dialogText().startsWith("Connection test failed\n\nCommand") })
        assertTrue(Bike.dialogText(), Bike.dialogText().contains("rejected"))
        Bike.clickDialogButton("Close")
        canable.ecu.refuse.clear()
        // With the refusal cleared and the ECU silent, the same test must end in a timeout,
        // allowed 15 s.
        canable.ecu.ecuPresent = false
        Bike.click(main, R.id.dtcRead)
        assertTrue(Bike.idleUntil(15000) { Bike.dialogText().contains("timeout") })
        assertTrue(Bike.dialogText().startsWith("Connection test failed"))
    }
}
