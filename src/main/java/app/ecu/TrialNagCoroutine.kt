/*
 * Decides whether to show a dialog promoting a companion app. If the package lookup succeeds, the
 * promo is marked shown and nothing else happens. Otherwise, after a one-second pause, it records
 * a first-seen time and waits until three days have passed since then. It then pauses polling,
 * tries two probe requests on a link whose ready value is 3, and disconnects the link. The dialog
 * appears only if a probe answered and the activity is still resumed.
 */
package app.ecu

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.StyleSpan
import app.billing.SettingsClickListener
import app.device.DeviceLink
import app.prefs.AppState
import app.util.AppHolder
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun runTrialNag(host: UsbHostChecker, main: ActMain) {
    try {
        // The lookup throws when the package is absent, so reaching the save below means it is
        // installed.
        withContext(Dispatchers.IO) { checkCompanionInstalled() }
        AppState.shownVespaSnoopUI = true
        AppState.save()
        return
    } catch (e: Throwable) {
        // check failed: go on with the promotion below
    }
    delay(1000)
    if (!main.resumed)
        return
    // A value of zero or less counts as unset, and the first timestamp stored is kept from then
    // on.
    if (AppState.shownVespaSnoopHaveComms <= 0) {
        AppState.shownVespaSnoopHaveComms = System.currentTimeMillis()
        AppState.save()
    }
    // For a stamp T, this returns until now minus T reaches 3 × 86,400,000 = 259,200,000 ms.
    if (System.currentTimeMillis() - AppState.shownVespaSnoopHaveComms < 3 * DateUtils.DAY_IN_MILLIS || main.isFinishing) return
    val link = main.link
    if (link == null || link.ready != 3) return
    // request ids to probe, each answered on id + 8
    val probes = arrayOf(
        0x7E7 to byteArrayOf(0x3E),
        0x7E2 to byteArrayOf(0x3E, 0)
    )
    var success = false
    main.setPolling(false)
    // The first send that returns without throwing sets success and ends the loop. Failures are
    // swallowed, so polling is always resumed afterwards.
    for ((tx, payload) in probes) {
        try {
            DeviceLink.sendWithDefaults(link, tx, tx + 8, payload, 100L, 0)
            success = true
            break
        } catch (e: Throwable) {}
    }
    main.setPolling(true)
    try {
        // The link is disconnected whatever the probe result, and errors from that are ignored.
        withContext(link.dispatcher) { link.disconnect() }
    } catch (e: Throwable) {}
    if (success && main.resumed) showSnoopPromo(main)
}

private fun showSnoopPromo(main: ActMain) {
    val builder = MaterialAlertDialogBuilder(main)
    val message = SpannableStringBuilder().append("We also make another app called ")
    val appName = SpannableString("VespaSnoop")
    appName.setSpan(StyleSpan(Typeface.BOLD), 0, appName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    message.append(appName)
        .append(" that you may be interested in.\n\nIt's an alternative to Piaggio's apps for connecting to the onboard Bluetooth.")
    builder.setMessage(message)
    builder.setNeutralButton("Info", SettingsClickListener(4))
    // Both cancelling and dismissing persist the shown flag, so any way of closing the dialog
    // records it.
    builder.setOnCancelListener(DialogInterface.OnCancelListener {
        AppState.shownVespaSnoopUI = true
        AppState.save()
    })
    builder.setOnDismissListener(DialogInterface.OnDismissListener {
        AppState.shownVespaSnoopUI = true
        AppState.save()
    })
    builder.show()
}

// Throws NameNotFoundException unless the companion app (the store listing SettingsClickListener 4
// opens) is installed.
private fun checkCompanionInstalled() {
    AppHolder.app.packageManager.getPackageInfo("com.pelderex.vespasnoop", 0)
}
