package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.util.AppHolder
import app.util.JsonUtil
import com.pelderex.vespadiag.miu.DTC
import com.squareup.moshi.Types

/**
 * The app's saved flags, kept in the "AppState" preferences. MyApp loads each flag under its own
 * name as the key when the process starts; save() writes them all back. The last DTC read is kept
 * apart, in dtcPrefs.
 */
object AppState {
    @JvmField
    val prefs: SharedPreferences = AppHolder.app.getSharedPreferences("AppState", Context.MODE_PRIVATE)

    /**
     * The last DTC read: "time" (Long), "list" (JSON List<DTC>), "vin" (String), "isObd" (Boolean).
     */
    @JvmField
    val dtcPrefs: SharedPreferences = AppHolder.app.getSharedPreferences("dtcs", Context.MODE_PRIVATE)

    @JvmField var shownDisclaimer = false
    @JvmField var shownNeedCanableWelcome = false
    /** A time in ms, 0 until set. */
    @JvmField var shownVespaSnoopHaveComms = 0L
    @JvmField var shownVespaSnoopUI = false
    @JvmField var shownSlowWrite = false
    @JvmField var shownCSV = false
    @JvmField var shownMinimal = false
    @JvmField var canableInitSuccess = false

    /**
     * Keys of the one-time tips already dismissed, kept comma-joined under "shown".
     */
    @JvmField
    val shownTipKeys: MutableSet<String> =
        HashSet(prefs.getString("shown", "")!!.split(",").filter { it.isNotEmpty() })

    /**
     * Writes every flag under the key MyApp reads it from.
     */
    @JvmStatic
    fun save() {
        prefs.edit()
            .putBoolean("shownDisclaimer", shownDisclaimer)
            .putBoolean("shownNeedCanableWelcome", shownNeedCanableWelcome)
            .putLong("shownVespaSnoopHaveComms", shownVespaSnoopHaveComms)
            .putBoolean("shownVespaSnoopUI", shownVespaSnoopUI)
            .putBoolean("shownSlowWrite", shownSlowWrite)
            .putBoolean("shownCSV", shownCSV)
            .putBoolean("shownMinimal", shownMinimal)
            .putBoolean("canableInitSuccess", canableInitSuccess)
            .apply()
    }

    /**
     * Writes one value under key, stored by its type; null removes the key.
     */
    @JvmStatic
    fun save(key: String, value: Any?) {
        val editor = prefs.edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value.map { it.toString() }.toSet())
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /**
     * Keeps a DTC read so the DTC tab shows it again after a restart; id is the ECU label or VIN.
     */
    @JvmStatic
    fun record(list: List<DTC>, time: Long, id: String?, isObd: Boolean) {
        val json = JsonUtil.moshi.adapter<List<DTC>>(Types.newParameterizedType(List::class.java, DTC::class.java))
            .toJson(list)
        dtcPrefs.edit()
            .putLong("time", time)
            .putString("list", json)
            .putString("vin", id)
            .putBoolean("isObd", isObd)
            .apply()
    }
}
