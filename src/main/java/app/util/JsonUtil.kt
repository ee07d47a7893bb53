package app.util

import com.squareup.moshi.Moshi

/**
 * The app's one Moshi. Models annotated @JsonClass(generateAdapter = true) find their
 * <Name>JsonAdapter class next to them.
 */
object JsonUtil {
    @JvmField
    val moshi: Moshi = Moshi.Builder().build()
}
