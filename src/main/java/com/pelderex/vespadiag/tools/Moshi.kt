package com.pelderex.vespadiag.tools

import android.net.Uri
import json.FromJson
import json.ToJson

class Moshi {

    /**
     * Provides custom JSON parser adapters for Uri objects.
     */
    class UriAdapter {
        /**
         * Null passes through in both directions, so a null JSON string gives a null Uri and back.
         */
        @FromJson
        fun fromJson(uri: String?): Uri? = uri?.let(Uri::parse)
        @ToJson
        fun toJson(uri: Uri?): String? = uri?.toString()
    }
}
