package com.pelderex.vespadiag.tools

import json.JsonAdapter
import json.JsonReader
import json.JsonWriter
import json.Moshi
import jsonoptions.Options
import jsonutil.Util

class Prefs_DTCJsonAdapter(moshi: Moshi) : JsonAdapter<Prefs.DTC>() {
        /**
         * The index of each name must match the when branches 0, 1 and 2 in fromJson.
         */
        val options: Options = Options.of(
            "code",
        "sub",
            "active",
        )

        /**
         * A single String adapter serves both code and sub.
         */
        val stringAdapter: JsonAdapter<kotlin.String> = moshi.adapter(
            kotlin.String::class.java,
            emptySet(),
            "code")

        val booleanAdapter: JsonAdapter<kotlin.Boolean> = moshi.adapter(
            kotlin.Boolean::class.java,
            emptySet(),
            "active")

        override fun toString(): kotlin.String = "GeneratedJsonAdapter(" + "Prefs.DTC" + ")"

        override fun fromJson(reader: JsonReader): Prefs.DTC {
            reader.c()
            var code: kotlin.String? = null
            var sub: kotlin.String? = null
            var active: kotlin.Boolean? = null
            while (reader.j()) {
                // Names not listed in options give -1 and are consumed without being stored. If a
                // key appears twice, the later value wins.
                when (reader.B(options)) {
                    // An explicit JSON null throws at once instead of leaving the field unset.
                    0 -> code = stringAdapter.fromJson(reader)
                        ?: throw Util.m(
                            "code",
                            "code",
                            reader)
                    1 -> sub = stringAdapter.fromJson(reader)
                        ?: throw Util.m(
                            "sub",
                            "sub",
                            reader)
                    2 -> active = booleanAdapter.fromJson(reader)
                        ?: throw Util.m(
                            "active",
                            "active",
                            reader)
                    -1 -> {
                        reader.C()
                        reader.D()
                    }
                }
            }
            reader.h()
            // Any of the three keys missing from the object throws here, so every key is required.
            return Prefs.DTC(
                code = code ?: throw Util.g("code", "code", reader),
                sub = sub ?: throw Util.g("sub", "sub", reader),
                active = active ?: throw Util.g("active", "active", reader)
            )
        }

        override fun toJson(writer: JsonWriter, value_: Prefs.DTC?) {
            // Null is rejected. Nullable values need the nullSafe wrapper.
            if (value_ == null) {
                throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
            }
            // Keys are always written in the order code, sub, active.
            writer.c()
            writer.i("code")
            stringAdapter.toJson(writer, value_.code)
            writer.i("sub")
            stringAdapter.toJson(writer, value_.sub)
            writer.i("active")
            booleanAdapter.toJson(writer, value_.active)
            writer.g()
        }
    }
