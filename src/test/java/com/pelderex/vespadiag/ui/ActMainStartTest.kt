/*
 * Starts the main activity twice under Robolectric: the first start must show five labelled tabs
 * and the disclaimer, which is accepted; the second, after the first is destroyed, must show no
 * dialog and lay out every tab's page, so the acceptance has to outlive the activity.
 */
package com.pelderex.vespadiag.ui

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.pelderex.vespadiag.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Bike

@RunWith(RobolectricTestRunner::class)
class ActMainStartTest {
    @Test
    fun startsWithFiveTabsAndTheDisclaimerOnce() {
        val controller = Robolectric.buildActivity(ActMain::class.java).setup()
        // Runs the tasks queued on the main looper during setup before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val main = controller.get()
        val tabs = main.findViewById<TabLayout>(R.id.tabs)!!
        assertEquals(listOf("DTCs", "Live", "Relays", "BINs", "Other"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Disclaimer", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        Bike.clickDialogButton("Accept")
        controller.pause().stop().destroy()

        // A restart shows no disclaimer, and every tab's page opens.
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(ActMain::class.java).setup().get()
        Bike.idle(300)
        assertTrue(Bike.dialogs().isEmpty())
        for (position in 0 until 5) {
            Bike.tab(again, position)
            // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id,
            // which by default is the position.
            val page = again.supportFragmentManager.findFragmentByTag("f$position")!!
            assertTrue(page.isResumed && page.requireView().isShown && page.requireView().width > 0)
        }
    }
}
