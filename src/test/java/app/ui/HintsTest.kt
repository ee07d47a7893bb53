/*
 * Tests the hint bubbles on ActMain without a bike connected. bubble finds a shown TextView in the
 * window whose text matches exactly, and left and top give a view's window coordinates. The first
 * test clears the stored hint keys and the "shown" preference, then follows the "Connect" hint to
 * the OBD hint and across a restart. The second marks those two keys as shown so only the hint it
 * adds appears.
 */
package app.ui

import android.view.View
import android.widget.TextView
import app.prefs.AppState
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class HintsTest {
    private fun bubble(main: ActMain, text: String): TextView? =
        Bike.views(main.window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown }

    private fun left(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[0]

    private fun top(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1]

    @Test
    fun hintsShowBesideTheirViewOneAtATimeUntilTapped() {
        AppState.shownTipKeys.clear()
        AppState.prefs.edit().remove("shown").commit()
        val main = Bike.start(null)
        assertTrue(Bike.idleUntil(3000) { bubble(main, "<  Connect") != null })
        val tip = bubble(main, "<  Connect")!!
        val target = main.findViewById<View>(R.id.connectInToolbar)!!
        // Flags 520: right of the view (kept within the screen), centred on it.
        val parent = tip.parent as View
        assertEquals(minOf(left(target) + target.width, left(parent) + parent.width - tip.width), left(tip))
        // The bubble's vertical centre must match the target's, within one pixel.
        assertEquals((top(target) + target.height / 2).toDouble(), (top(tip) + tip.height / 2).toDouble(), 1.0)
        assertNull(bubble(main, "OBD2 compatibility mode   ^ "))
        tip.performClick()
        assertTrue(Bike.idleUntil(3000) { bubble(main, "OBD2 compatibility mode   ^ ") != null })
        assertNull(bubble(main, "<  Connect"))
        // Tapping the bubble stores its key under "shown" and brings up the next hint.
        assertEquals("connect", AppState.prefs.getString("shown", null))
        // After a restart only the hint not yet dismissed comes back.
        val again = Bike.start(null)
        assertTrue(Bike.idleUntil(3000) { bubble(again, "OBD2 compatibility mode   ^ ") != null })
        assertNull(bubble(again, "<  Connect"))
    }

    @Test
    fun aHintOnTheWholeScreenGoesIntoTheContentView() {
        AppState.shownTipKeys.addAll(listOf("connect", "obdDtc"))
        val main = Bike.start(null)
        // With flag 4 on the coordinator layout, the bubble must land in the activity's content
        // view.
        main.lifecycleHelper.addTip(R.id.coordinator_layout, 4, "screen", "Screen")
        assertTrue(Bike.idleUntil(3000) { bubble(main, "Screen") != null })
        assertEquals(main.findViewById<View>(android.R.id.content), bubble(main, "Screen")!!.parent)
    }
}
