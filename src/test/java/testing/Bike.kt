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
    fun idleUntil(ms: Long = 20000, done: () -> Boolean): Boolean {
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
     * toggle first if the app has not started one. Then waits for the ECU identity the app reads
     * and shows after connecting, and closes it, so that it comes over no later dialog.
     */
    fun connect(main: ActMain): ActMain {
        if (!idleUntil(1000) { main.link != null }) main.findViewById<CompoundButton>(R.id.connectInToolbar)!!.performClick()
        check(idleUntil(20000) { main.link?.state == 2 }) { "link not up" }
        val identity = { dialogs().firstOrNull { d -> texts(d.window!!.decorView).any { it.startsWith("PartNum") } } }
        if (idleUntil(15000) { identity() != null }) identity()!!.cancel()
        idle(100)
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

    /** The dialogs on screen, the newest first (the app may show one over another). */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    /** All the text shown in the dialog on top (title, message, buttons). */
    fun dialogText(): String = dialog()?.window?.decorView?.let { texts(it) }?.joinToString("\n") ?: ""

    /** All the text shown in the dialogs on screen, the newest first. */
    fun allDialogText(): String = dialogs().flatMap { d -> d.window?.decorView?.let { texts(it) } ?: emptyList() }.joinToString("\n")

    /** Clicks the button with [label] in the newest dialog on screen that has one. */
    fun clickDialogButton(label: String) {
        val button = dialogs().flatMap { views(it.window!!.decorView) }.filterIsInstance<Button>()
            .first { it.isShown && it.text.toString().equals(label, ignoreCase = true) }
        button.performClick()
        idle(100)
    }

    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }.map { it.text.toString() }

    fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)

    /**
     * Answers the system document picker (open or create) the app started last with [file], as the
     * user would; returns the picker's intent (its EXTRA_TITLE is the proposed name of a save).
     */
    fun pickFile(main: ActMain, file: java.io.File): android.content.Intent {
        val started = shadowOf(main).nextStartedActivityForResult ?: error("no document picker open")
        shadowOf(main).receiveResult(started.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(file)))
        idle(100)
        return started.intent
    }

    /** Sets the phone's battery charge the system reports, in percent. */
    fun battery(percent: Int) {
        val bm = RuntimeEnvironment.getApplication().getSystemService(android.os.BatteryManager::class.java)
        shadowOf(bm).setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, percent)
    }
}
