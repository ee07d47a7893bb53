package com.pelderex.vespadiag.tools

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * DTC uses a generated adapter that requires all three fields.
 */
class Prefs {
    /**
     * Model class for DTCs.
     */
    @JsonClass(generateAdapter = true)
    class DTC(
        @Json(name = "code") val code: String,
        @Json(name = "sub") val sub: String,
        @Json(name = "active") val active: Boolean
    )
}
