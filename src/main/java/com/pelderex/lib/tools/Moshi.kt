/*
 * Lets Moshi convert between JSON strings and Android Uri values, passing null through unchanged
 * in both directions.
 */
package com.pelderex.lib.tools

import android.net.Uri
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class Moshi {
    class UriAdapter {
        @FromJson
        fun fromJson(uri: String?): Uri? {
            return if (uri == null) null else Uri.parse(uri)
        }

        @ToJson
        fun toJson(uri: Uri?): String? {
            return uri?.toString()
        }
    }
}
