/*
 * Hosts a five-tab pager of diagnostic fragments and owns the USB CAN adapter link that those
 * pages share. onCreate builds the UI, starts four MainPollTask coroutines with modes 0 to 3, and
 * listens for USB attach broadcasts. connect chooses an adapter and builds a DeviceLink, and
 * disconnect tears it down. updateMenuState mirrors the link state on the toolbar toggle and on
 * every button. pendingUsbCheck is set on each start and is consumed by checkPendingUsb only after
 * the disclaimer has been accepted and no help dialog is still open. runConnectionTest is the gate
 * that features pass through before they use the link.
 */
package com.pelderex.vespadiag.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayoutMediator
import com.pelderex.vespadiag.MyApp
import com.pelderex.vespadiag.R
import com.pelderex.vespadiag.databinding.ActmainBinding
import app.billing.DialogCancelHandler
import app.billing.ProState
import app.billing.SettingsClickListener
import app.device.BitTiming
import app.device.CanableAdapter
import app.device.UsbReceiver
import app.common.ReportJob
import app.device.IsoTpEndpoint
import canbus.CandlelightVariant
import canbus.GsUsbDevices
import app.device.ControlMessage
import app.device.DeviceLink
import app.device.connect as connectLink
import app.ecu.FlagUpdateTask
import app.billing.ClickAction
import app.ecu.EcuFileService
import app.ecu.EcuInfo
import insets.InsetsHandler
import app.ecu.BaseActivity
import app.ecu.BinFragment
import app.ecu.BottomInsetListener
import app.ecu.DtcFragment
import app.ecu.LiveDataFragment
import app.ecu.MainPollTask
import app.ecu.OtherFragment
import app.ecu.PagerFragmentAdapter
import app.ecu.RelaysFragment
import app.ecu.runTrialNag
import app.ecu.UsbHostChecker
import serial.CandidateDefaults
import app.prefs.AppState
import usb.UsbInfo
import app.util.AppHolder
import app.util.AppUtils
import util.BatteryHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

/**
 * Implements OnCheckedChangeListener only for the toolbar connect toggle, which updateMenuState
 * detaches and reattaches around programmatic changes.
 */
@SuppressLint("MissingPermission", "SetTextI18n", "DefaultLocale")
class ActMain : BaseActivity(), CompoundButton.OnCheckedChangeListener {

    lateinit var binding: ActmainBinding
    /**
     * True only while a user-requested connect is in progress. showError reads it to decide
     * whether to toast and whether to defer the USB check, and then clears it.
     */
    var isConnecting = false
    /** OBD2 compatibility mode, chosen with any page's useObd checkbox. */
    var useObd = false

    /**
     * Null when disconnected. Its state drives the UI: 2 means open, and 1 shows the toggle
     * checked but disabled.
     */
    var link: DeviceLink? = null
    var ecuInfo: EcuInfo? = null
    var flag = false
    /**
     * Set by every onStart and cleared by checkPendingUsb, so the trial check runs at most once
     * per start.
     */
    var pendingUsbCheck = false
    val usbChecker = UsbHostChecker()
    @Volatile
    var active = true
    val channelHandle = Mutex()

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * Activity.
     */
    val usbReceiver = UsbReceiver(10, this)

    companion object {
        // List order sets both the pager position and the tab title. For example, position 1 shows
        // LiveDataFragment under the "Live" tab.
        val TABS: ArrayList<Pair<Class<*>, String>> = arrayListOf(
            Pair(DtcFragment::class.java, "DTCs"),
            Pair(LiveDataFragment::class.java, "Live"),
            Pair(RelaysFragment::class.java, "Relays"),
            Pair(BinFragment::class.java, "BINs"),
            Pair(OtherFragment::class.java, "Other"),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and only above API 29. The inset
        // listeners below are installed under the same condition.
        if (Build.VERSION.SDK_INT > 29) enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        binding = ActmainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.title = getString(R.string.app_name)
        // SRC_ATOP tints the toolbar's three-dot overflow icon yellow while keeping its shape.
        binding.toolbar.overflowIcon?.setColorFilter(getColor(R.color.yellow), PorterDuff.Mode.SRC_ATOP)

        if (Build.VERSION.SDK_INT > 29) {
            val ctrl = WindowInsetsControllerCompat(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = false
            ctrl.isAppearanceLightNavigationBars = false

            ViewCompat.setOnApplyWindowInsetsListener(binding.behindStatusBar, InsetsHandler(28))
            ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar, InsetsHandler(29))
            ViewCompat.setOnApplyWindowInsetsListener(binding.adFrame, BottomInsetListener())
        }

        // The limit equals the tab count, so pages are kept rather than recreated when the user
        // swipes between tabs.
        binding.pager.offscreenPageLimit = TABS.size
        // The adapter gets a copy of TABS. When onDestroy clears the adapter's items, it empties
        // that copy and leaves the companion list intact.
        binding.pager.adapter = PagerFragmentAdapter(supportFragmentManager, lifecycle, ArrayList(TABS))
        TabLayoutMediator(binding.tabs, binding.pager) { tab, position ->
            tab.text = TABS[position].second
        }.attach()

        lifecycleScope.launch(block = MainPollTask(this, null, 0))
        lifecycleHelper.addTip(R.id.connectInToolbar, 520, "connect", "Connect")

        // The disclaimer reappears on each create until it is accepted. Its dismiss handler calls
        // checkPendingUsb, which does nothing unless acceptance has set shownDisclaimer.
        if (!AppState.shownDisclaimer) {
            MaterialAlertDialogBuilder(this).apply {
                setTitle("Disclaimer")
                setMessage("No responsibility taken, use with care.\n\n" +
                    "Always backup your BIN and EEPROM files before modifying them."
                )
                setPositiveButton("Accept", SettingsClickListener(6))
                setOnCancelListener(DialogCancelHandler(2))
                // Closing the disclaimer runs the start's pending USB check once it is accepted.
                setOnDismissListener { checkPendingUsb() }
                show()
            }
        }

        // The attach broadcast is sent by the system, so the receiver is registered as exported.
        ContextCompat.registerReceiver(this, usbReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), ContextCompat.RECEIVER_EXPORTED)
        lifecycleScope.launch(block = MainPollTask(this, null, 2))
        lifecycleScope.launch(block = MainPollTask(this, null, 3))
        lifecycleScope.launch(block = MainPollTask(this, null, 1))
    }

    /**
     * A user request returns early, changing no state, when USB host support is missing. An
     * existing link is reused. Otherwise a gs_usb device found by GsUsbDevices wins and gets a
     * CandlelightVariant with BitTiming limits. Failing that, a non-empty CandidateDefaults list
     * gives a CanableAdapter. If both are empty, showError level 4 runs and disconnects.
     */
    fun connect(requested: Boolean) {
        if (requested && !UsbHostChecker.checkUsbHostSupport(this)) return
        isConnecting = requested
        var deviceLink = link
        if (deviceLink == null) {
            val variant: IsoTpEndpoint? = if (!GsUsbDevices.find().isEmpty()) {
                CandlelightVariant("candlelight", "Candlelight").apply {
                    this.timingLimits = BitTiming()
                }
            } else if (CandidateDefaults.list().isEmpty()) {
                null
            } else {
                CanableAdapter()
            }
            if (variant == null) {
                showError("No CANable found", 4)
                return
            }
            deviceLink = DeviceLink(variant, this)
            link = deviceLink
        }
        // Connection work runs in the link's own dispatchScope rather than lifecycleScope, and
        // requested is passed through.
        deviceLink.dispatchScope.launch { connectLink(deviceLink, this@ActMain, requested) }
    }

    /**
     * Detaches the link from this Activity and drops both the link and ecuInfo. With no link, it
     * still clears ecuInfo and refreshes the toolbar and buttons.
     */
    fun disconnect() {
        val deviceLink = link
        if (deviceLink != null) {
            deviceLink.owner.postClose(null, 0)
            deviceLink.owner.postClose(null, 0)
            deviceLink.owner.postEvent(ControlMessage())
            deviceLink.activity = null
        }
        link = null
        ecuInfo = null
        updateMenuState()
    }

    val isLinkOpen: Boolean
        get() = link?.state == 2

    fun checkPendingUsb() {
        // Both conditions must hold. The flag is cleared before the nag launches, so a second
        // dismiss handler cannot start it again.
        if (AppState.shownDisclaimer && pendingUsbCheck) {
            pendingUsbCheck = false
            if (!AppState.shownVespaSnoopUI) {
                lifecycleScope.launch { runTrialNag(usbChecker, this@ActMain) }
            }
        }
    }

    // Keeps the screen on while packets have arrived within the last 5 seconds.
    fun updateScreenOn() {
        // Nothing changes while the Activity is paused. A missing link gives lastActivity 0, which
        // is far older than 5 s, so the flag is cleared. For example, traffic seen 3000 ms ago
        // keeps the screen on.
        if (resumed) {
            val last = link?.owner?.lastActivity ?: 0L
            if (System.currentTimeMillis() - last < 5000L) {
                // keepScreenOn stops the window flag from being added or cleared again when it is
                // already in that state.
                if (!keepScreenOn) {
                    keepScreenOn = true
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    return
                }
            } else if (keepScreenOn) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                keepScreenOn = false
            }
        }
    }

    /**
     * Toasts only while connecting. Level 4 also shows the one-time CANable help and always
     * disconnects. For example, a level 4 error during a user connect with the help still unseen
     * gives a toast, the dialog and a disconnect, and the USB check waits for the dialog's
     * dismissal.
     */
    fun showError(message: String, level: Int) {
        var dialogShown = false
        if (isConnecting) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            if (level == 4 && !AppState.shownNeedCanableWelcome) {
                dialogShown = true
                MaterialAlertDialogBuilder(this).apply {
                    setCancelable(true)
                    setTitle("CANable")
                    setMessage("To connect to the bike a CANable adapter is needed.  Click below for details.")
                    setNegativeButton("Close", null)
                    setPositiveButton("Details", SettingsClickListener(5))
                    setOnCancelListener(DialogCancelHandler(2))
                    // Closing the help marks it shown, so it appears once, and runs the USB check
                    // showError held back while it was up.
                    setOnDismissListener {
                        AppState.shownNeedCanableWelcome = true
                        AppState.save()
                        checkPendingUsb()
                    }
                    show()
                }
            }
        }
        if (level == 4) disconnect()
        val wasConnecting = isConnecting
        isConnecting = false
        // After a failed connect with no dialog, the pending check is not run here.
        if (!wasConnecting && !dialogShown) checkPendingUsb()
    }

    suspend fun setPolling(enabled: Boolean) {
        // Suspends until FlagUpdateTask has finished running on the Default dispatcher.
        withContext(Dispatchers.Default) { FlagUpdateTask(this@ActMain, enabled)() }
    }

    /**
     * Returns null when the link is open. Otherwise it throws, or returns the exception when
     * returnError is true.
     */
    fun checkCanableReady(returnError: Boolean): Throwable? {
        try {
            if (!isLinkOpen) throw Exception("Canable not initialised")
            return null
        } catch (e: Throwable) {
            if (!returnError) throw e
            return e
        }
    }

    // On failure the link is reset; progress and polling are restored in every case.
    suspend fun connectAndVerify(showProgress: Boolean, returnError: Boolean): Throwable? {
        // The cancel callback of the progress message sets cancelled, and openSession receives a
        // lambda that reads it. Polling is switched off only just before the session, yet finally
        // switches it on even when the readiness check failed earlier.
        try {
            var cancelled = false
            val isCancelled = { cancelled }
            if (showProgress) {
                showProgressMessage("Checking connection", true) { cancelled = true }
            }
            // A link that is not ready fails here, before any session: thrown, or returned when
            // returnError is set.
            checkCanableReady(returnError)?.let { throw it }
            val deviceLink = link ?: throw Exception("Comms not started")
            setPolling(false)
            deviceLink.openSession(isCancelled)
            // Long.MAX_VALUE sets no practical time limit on waiting for the file service to go
            // idle.
            EcuFileService.awaitIdle(deviceLink, Long.MAX_VALUE)
        } catch (e: Throwable) {
            // This calls DeviceLink's own disconnect. The Activity's link field stays set.
            link?.let { it.disconnect() }
            if (returnError) return e
            throw e
        } finally {
            if (showProgress) showProgressMessage(null, true, null)
            setPolling(true)
        }
        return null
    }

    fun updateMenuState() {
        updateScreenOn()
        val deviceLink = link
        // The listener is removed while isChecked is set, so this programmatic change does not
        // reach onCheckedChanged and start a connect or disconnect.
        binding.connectInToolbar.setOnCheckedChangeListener(null)
        // For example, state 1 (connecting) gives a checked, disabled toggle, state 2 a checked,
        // enabled one, and state 0 an unchecked, enabled one.
        binding.connectInToolbar.isChecked = deviceLink != null && (deviceLink.state == 1 || deviceLink.state == 2)
        binding.connectInToolbar.isEnabled = deviceLink == null || deviceLink.state == 0 || deviceLink.state == 2
        binding.connectInToolbar.setOnCheckedChangeListener(this)
        disableButtons(binding.root)
    }

    /**
     * Recurses through nested ViewGroups. Despite the name, it enables buttons whenever the link
     * is open.
     */
    fun disableButtons(group: ViewGroup) {
        val enabled = isLinkOpen
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is ViewGroup) {
                disableButtons(child)
            } else {
                // A null child gives id 0, which is not in the list.
                val id = child?.id ?: 0
                // Listed buttons keep whatever enabled state they already have; every other button
                // follows isLinkOpen.
                if (child is Button && id !in listOf(
                        R.id.connectInToolbar,
                        R.id.binInfo,
                        R.id.removeSpeedlimit,
                        R.id.removeKeys,
                        R.id.eepromAdaptive,
                        R.id.eepromInfo,
                        R.id.scanBins,
                        R.id.scanEeproms,
                        R.id.clearPrompts,
                        R.id.useObd,
                        R.id.minimal,
                        R.id.csv
                    )
                ) {
                    child.isEnabled = enabled
                }
            }
        }
    }

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (button.id == R.id.connectInToolbar) {
            // Checking the toggle is a user-requested connect, and unchecking disconnects.
            if (isChecked) connect(true) else disconnect()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.actmain, menu)
        return true
    }

    override fun onDestroy() {
        // The receiver is unregistered before the link is torn down, so no attach broadcast can
        // arrive during disconnect.
        unregisterReceiver(usbReceiver)
        disconnect()
        (binding.pager.adapter as PagerFragmentAdapter?)?.items?.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.docs -> { openUrl("https://diagtool.example/help"); return true }
            R.id.support -> { lifecycleScope.launch(block = ReportJob(this, null, 13)); return true }
            R.id.privacy -> { openUrl("https://www.diagtool.example/privacy.html"); return true }
            R.id.version -> {
                // Shows versionName and versionCode joined by a dot. For example, versionName
                // "1.4" with code 12 displays "1.4.12".
                val packageInfo = AppUtils.getPackageInfoCompat(AppHolder.app.packageManager, AppHolder.app.packageName, 0L)
                MaterialAlertDialogBuilder(this).apply {
                    setCancelable(true)
                    setTitle("Version")
                    setMessage("${packageInfo.versionName}.${AppUtils.getVersionCode(packageInfo)}")
                    setPositiveButton("Close", null)
                    show()
                }
                return true
            }
            R.id.allUsb -> {
                // The device list is shown only when USB host support is confirmed.
                if (UsbHostChecker.checkUsbHostSupport(this)) {
                    val devices = UsbInfo.describeAll()
                    val message = if (devices.isNotEmpty()) devices.joinToString("\n\n") else "No devices of any type found."
                    MaterialAlertDialogBuilder(this).apply {
                        setCancelable(true)
                        setTitle("USB devices")
                        setMessage(message)
                        setNegativeButton("Close", null)
                        show()
                    }
                }
                return true
            }
            R.id.connectedCable -> {
                // An empty or missing description shows no dialog, though the item still counts as
                // handled.
                val desc = link?.owner?.description
                if (!desc.isNullOrEmpty()) {
                    MaterialAlertDialogBuilder(this).apply {
                        setCancelable(true)
                        setTitle("Connected cable")
                        setMessage(desc)
                        setNegativeButton("Close", null)
                        show()
                    }
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The view intent is started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
     * The application-id extra tags the browser request with this package. When no app can open
     * the URL, nothing happens.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, AppHolder.app.packageName)
            AppHolder.app.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    override fun onPause() {
        // Runs while still resumed, so updateScreenOn can still change the keep-screen-on flag
        // before pausing.
        updateMenuState()
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        // The cable entry appears only while a link object exists, whatever its state.
        menu?.findItem(R.id.connectedCable)?.isVisible = link != null
        return result
    }

    override fun onResume() {
        super.onResume()
        updateMenuState()
    }

    override fun onStart() {
        super.onStart()
        // Other code reaches this Activity through weakInstance only between onStart and onStop.
        MyApp.weakInstance = WeakReference(this)
        pendingUsbCheck = true
    }

    override fun onStop() {
        MyApp.weakInstance.clear()
        super.onStop()
    }

    /**
     * Checks run in order: Pro licence, battery, link by mode, then engine state. Each failure
     * shows a dialog and returns false. Mode 0 skips the link check. Mode 1 only requires an open
     * link. Modes 2 and 3 open and verify a session, and mode 3 reports a failure with a toast and
     * still returns true.
     */
    suspend fun runConnectionTest(
        checkPro: Boolean,
        checkBattery: Boolean,
        mode: Int,
        checkEngine: Boolean
    ): Boolean {
        if (checkPro && ProState.licensed.value != true) {
            MaterialAlertDialogBuilder(this).apply {
                setCancelable(true)
                setMessage("Pro licence is required for this feature")
                setPositiveButton("Upgrade", ClickAction(2, this@ActMain))
                show()
            }
            return false
        }

        if (checkBattery) {
            val battery = BatteryHolder.value
            // An unavailable battery reads as 0, so the check refuses. For example, a capacity of
            // 32 refuses and 33 passes.
            val level = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
            if (level < 33) {
                MaterialAlertDialogBuilder(this).apply {
                    setCancelable(true)
                    setMessage("Charge your phone battery first")
                    setNegativeButton("Close", null)
                    show()
                }
                return false
            }
        }

        // This block runs for any nonzero mode, and a mode other than 1, 2 or 3 throws
        // AssertionError.
        if (mode != 0 || (checkEngine && (mode == 3 || mode == 2))) {
            val failure: Throwable? = when (mode) {
                1 -> checkCanableReady(true)
                2, 3 -> connectAndVerify(true, true)
                else -> throw AssertionError()
            }

            if (failure != null) {
                val message = failure.message ?: failure.toString()
                if (mode == 1 || mode == 2) {
                    MaterialAlertDialogBuilder(this).apply {
                        setCancelable(true)
                        setMessage("Connection test failed\n\n$message")
                        setNegativeButton("Close", null)
                        show()
                    }
                    return false
                }
                if (mode == 3) {
                    Toast.makeText(this, "Connection test failed\n$message", Toast.LENGTH_SHORT).show()
                    // Returning here also skips the engine check below.
                    return true
                }
            }
        }

        // A null status, from a missing link or any exception, fails the check. A positive status
        // asks the user to stop the engine, and zero or below passes.
        if (checkEngine && (mode == 3 || mode == 2)) {
            showProgressMessage("Checking engine state", true, null)
            val status = link?.let {
                try {
                    EcuFileService.getEngineStatus(it, 0x1030)
                } catch (e: Throwable) {
                    null
                }
            }
            showProgressMessage(null, true, null)
            val message = when {
                status == null -> "Failed engine status check"
                status > 0 -> "Please stop the engine"
                else -> null
            }
            if (message != null) {
                MaterialAlertDialogBuilder(this).apply {
                    setCancelable(true)
                    setMessage(message)
                    setNegativeButton("Close", null)
                    show()
                }
                return false
            }
        }

        return true
    }
}
