package util

import android.content.Context
import android.os.BatteryManager
import app.util.AppHolder

/** The system battery service, read for the phone's charge level before long ECU jobs. */
object BatteryHolder {
    val value: BatteryManager?
        get() = AppHolder.app?.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
}
