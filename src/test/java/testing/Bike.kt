package testing

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import app.prefs.AppState
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.ui.ActMain
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.CanableStandIn
import java.time.Duration

/** Test helpers: the app started as a user starts it, with the stand-in CANable and bike. */
object Bike {
    /** Lets the main looper and the app's threads run for about [ms] of real time. */
    fun idle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs until [done] holds or [ms] pass; returns whether it held. */
    fun idleUntil(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            idle(20)
        }
        return done()
    }

    /** Starts ActMain with the disclaimer already accepted, and the CANable plugged in unless [canable] is null. */
    fun start(canable: CanableStandIn? = CanableStandIn(), disclaimerAccepted: Boolean = true): ActMain {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        if (disclaimerAccepted) { AppState.shownDisclaimer = true; AppState.save() }
        canable?.plugIn(app)
        val main = Robolectric.buildActivity(ActMain::class.java).setup().get()
        idle(200)
        return main
    }

    /**
     * Waits for the link the app opens by itself at start (state 2); taps the toolbar's connect
     * toggle first if the app has not started one.
     */
    fun connect(main: ActMain): ActMain {
        if (!idleUntil(1000) { main.link != null }) main.findViewById<CompoundButton>(R.id.connectInToolbar)!!.performClick()
        check(idleUntil(10000) { main.link?.state == 2 }) { "link not up" }
        return main
    }

    /** Shows the tab at [position] and returns its page's root view. */
    fun tab(main: ActMain, position: Int) {
        main.binding.pager.setCurrentItem(position, false)
        idle(200)
    }

    /** Clicks the view with [id] wherever it is in the activity's window. */
    fun click(main: ActMain, id: Int) {
        main.findViewById<View>(id)!!.performClick()
        idle(100)
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** All the text shown in the dialog on top (title, message, buttons). */
    fun dialogText(): String = dialog()?.window?.decorView?.let { texts(it) }?.joinToString("\n") ?: ""

    /** Clicks the dialog's button with [label]. */
    fun clickDialogButton(label: String) {
        val root = dialog()!!.window!!.decorView
        val button = views(root).filterIsInstance<Button>().first { it.text.toString().equals(label, ignoreCase = true) }
        button.performClick()
        idle(100)
    }

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }

    fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
}
