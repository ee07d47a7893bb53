package app.ecu3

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

    @Before
    fun notShownAndFirstSeenDaysAgo() {
        AppState.shownVespaSnoopUI = false
        AppState.shownVespaSnoopHaveComms = System.currentTimeMillis() - 4 * DateUtils.DAY_IN_MILLIS
    }

    /**
     * Starts the app, connects and lets the reads after connecting open the session and end; then the
     * start's pending check runs. Returns whether the prompt shows.
     */
    private fun connectedCheck(): Boolean {
        val main = Bike.connect(Bike.start(canable))
        assertTrue(Bike.idleUntil { main.link?.ready == 3 })
        Bike.idleUntil(3000) { Bike.dialog() == null }
        main.checkPendingUsb()
        return Bike.idleUntil(5000) { Bike.dialogText().contains("that you may be interested in") }
    }

    @Test
    fun answeringModulesBringThePromptOnce() {
        assertTrue(connectedCheck())
        assertTrue(canable.ecu.requests.any { it.first == 0x7E7 && it.second[0] == 0x3E.toByte() })
        Bike.clickDialogButton("Info")
        val store = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("market", store.data!!.scheme)
        assertTrue(AppState.shownVespaSnoopUI)
        assertFalse(connectedCheck())
    }

    @Test
    fun noPromptWhenTooEarlyOrNoModuleAnswers() {
        AppState.shownVespaSnoopHaveComms = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
        assertFalse(connectedCheck())
        assertFalse(canable.ecu.requests.any { it.first == 0x7E7 })
        AppState.shownVespaSnoopHaveComms = 1
        canable.ecu.probedModulesPresent = false
        assertFalse(connectedCheck())
        assertTrue(canable.ecu.requests.any { it.first == 0x7E2 })
        assertFalse(AppState.shownVespaSnoopUI)
    }
}
