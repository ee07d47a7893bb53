package com.pelderex.vespadiag.miu

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * The adapter Moshi looks up for DTC (@JsonClass(generateAdapter = true)): "code" and "active"
 * are required, "sub" is optional and may be null.
 */
class DTCJsonAdapter(moshi: Moshi) : JsonAdapter<DTC>() {
        /**
         * The index of each name must match the when branches 0, 1 and 2 in fromJson.
         */
        val options: JsonReader.Options = JsonReader.Options.of(
            "code",
        "sub",
            "active",
        )

        val stringAdapter: JsonAdapter<kotlin.String> = moshi.adapter(
            kotlin.String::class.java,
            emptySet(),
            "code")

        val nullableStringAdapter: JsonAdapter<kotlin.String?> = moshi.adapter(
            kotlin.String::class.java,
            emptySet(),
            "subCode")

        val booleanAdapter: JsonAdapter<kotlin.Boolean> = moshi.adapter(
            kotlin.Boolean::class.java,
            emptySet(),
            "active")

        override fun toString(): kotlin.String = "GeneratedJsonAdapter(" + "DTC" + ")"

        override fun fromJson(reader: JsonReader): DTC {
            reader.beginObject()
            var code: kotlin.String? = null
            var subCode: kotlin.String? = null
            var active: kotlin.Boolean? = null
            while (reader.hasNext()) {
                // Names not listed in options give -1 and are consumed without being stored. If a
                // key appears twice, the later value wins.
                when (reader.selectName(options)) {
                    // An explicit JSON null throws at once for the required fields.
                    0 -> code = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "code",
                            "code",
                            reader)
                    1 -> subCode = nullableStringAdapter.fromJson(reader)
                    2 -> active = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull(
                            "active",
                            "active",
                            reader)
                    -1 -> {
                        reader.skipName()
                        reader.skipValue()
                    }
                }
            }
            reader.endObject()
            return DTC(
                code = code ?: throw Util.missingProperty("code", "code", reader),
                subCode = subCode,
                active = active ?: throw Util.missingProperty("active", "active", reader)
            )
        }

        override fun toJson(writer: JsonWriter, value_: DTC?) {
            // Null is rejected. Nullable values need the nullSafe wrapper.
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }
            // Keys are always written in the order code, sub, active.
            writer.beginObject()
            writer.name("code")
            stringAdapter.toJson(writer, value_.code)
            writer.name("sub")
            nullableStringAdapter.toJson(writer, value_.subCode)
            writer.name("active")
            booleanAdapter.toJson(writer, value_.active)
            writer.endObject()
        }
    }
