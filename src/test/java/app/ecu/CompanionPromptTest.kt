/*
 * Checks the prompt that offers another app once the reads after connecting have found answering
 * modules. It shows once, and its Info button opens a market link. It stays away when no module
 * answers or when first contact was only just recorded. The @Before marks the prompt as not shown
 * and sets first contact four days back in AppState, which a second start in the same test reads
 * again.
 */
package app.ecu

import android.text.format.DateUtils
import app.prefs.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CanableStandIn
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class CompanionPromptTest {
    private val canable = CanableStandIn()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun notShownAndFirstSeenDaysAgo() {
        AppState.shownVespaSnoopUI = false
        AppState.shownVespaSnoopHaveComms = System.currentTimeMillis() - 4 * DateUtils.DAY_IN_MILLIS
    }

    /**
     * True once any 0x3E request has gone to the given id.
     */
    private fun probed(id: Int) = synchronized(canable.ecu.requests) { canable.ecu.requests.any { it.first == id && it.second[0] == 0x3E.toByte() } }

    /**
     * Waits up to 10 seconds for the prompt text in any shown dialog.
     */
    private fun prompt() = Bike.idleUntil(10000) { Bike.allDialogText().contains("that you may be interested in") }

    /** Starts the app with the CANable plugged in: it connects by itself and reads. Returns whether the prompt shows. */
    private fun started(): Boolean {
        Bike.connect(Bike.start(canable))
        return prompt()
    }

    @Test
    fun theReadsAfterConnectingEndInThePromptOnce() {
        assertTrue(started())
        assertTrue(probed(0x7E7))
        Bike.clickDialogButton("Info")
        val store = shadowOf(app).nextStartedActivity
        assertEquals("market", store.data!!.scheme)
        assertTrue(AppState.shownVespaSnoopUI)
        // A second start after the prompt was shown gives no prompt.
        assertFalse(started())
    }

    @Test
    fun acceptingTheDisclaimerOnlyStartsTheWait() {
        // A zero time plus an unshown disclaimer means the first-contact time is set only when
        // Accept is tapped.
        AppState.shownVespaSnoopHaveComms = 0
        AppState.shownDisclaimer = false
        Bike.start(canable = null, disclaimerAccepted = false)
        Bike.clickDialogButton("Accept")
        assertTrue(Bike.idleUntil(3000) { AppState.shownVespaSnoopHaveComms > 0 })
        // First contact was recorded just now, so no prompt follows.
        assertFalse(prompt())
    }

    @Test
    fun noPromptWhenNoModuleAnswers() {
        canable.ecu.probedModulesPresent = false
        Bike.connect(Bike.start(canable))
        // Waits until the module at 0x7E2 has been probed, so the missing prompt is not merely a
        // check made too early.
        assertTrue(Bike.idleUntil { probed(0x7E2) })
        assertFalse(prompt())
        assertFalse(AppState.shownVespaSnoopUI)
    }
}
