package app.util

import android.content.Context
import android.hardware.usb.UsbManager
import android.view.inputmethod.InputMethodManager

/**
 * System services of the app's context, fetched on first use.
 */
object SystemServices {
    @JvmField
    val inputMethodManager: Lazy<InputMethodManager?> = lazy {
        AppHolder.app?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    }

    /**
     * The USB manager of the current app context (fetched on each call), null without USB host
     * support.
     */
    @JvmStatic
    fun getUsbManager(): UsbManager? = AppHolder.app?.getSystemService(Context.USB_SERVICE) as UsbManager?
}
