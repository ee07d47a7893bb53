package com.pelderex.vespadiag.tools

import json.Json
import json.JsonClass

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
