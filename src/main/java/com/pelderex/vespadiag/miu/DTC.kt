/*
 * Models a diagnostic trouble code with an optional sub code and a flag for whether it is still
 * active, serialised by a Moshi-generated adapter under the JSON names code, sub and active.
 * Equality and hashing use only code and sub code, so the same fault seen once active and once
 * stored counts as one entry in sets or map keys. Because active is a var, it can change after
 * creation without affecting either. The companion holds the category prefix letters and a lookup
 * table from code strings to short descriptions.
 */
package com.pelderex.vespadiag.miu

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A stored diagnostic trouble code.
 */
@JsonClass(generateAdapter = true)
class DTC(@Json(name = "code") val code: String,
          @Json(name = "sub") val subCode: String?,
          @Json(name = "active") var active: Boolean) {

    /**
     * active is not compared, so DTC("P0301", null, true) equals DTC("P0301", null, false).
     */
    override fun equals(other: Any?): Boolean {
        // The type check comes first, so comparing with null or any other type returns false.
        return other is DTC
                && code == other.code
                && subCode == other.subCode
    }

    /**
     * Mixes the same two fields that equals compares, keeping hashCode consistent with it; a null
     * sub code contributes 0.
     */
    override fun hashCode(): Int {
        var hash: Int = code.hashCode()
        hash = 31 * hash + (subCode?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        // Builds, e.g., "P0301-2 (mem)" for code P0301 with sub code "2" when inactive; an empty
        // sub code is treated like null and adds no suffix, giving "P0301 (mem)".
        var summary = code

        // Append sub code if present.
        if (!subCode.isNullOrEmpty()) {
            summary = "$summary-$subCode"
        }

        // Append active status if off.
        if (!active) {
            // Only inactive codes are marked "(mem)", so an active P0301 with no sub code prints
            // just "P0301".
            summary = "$summary (mem)"
        }

        return summary
    }

    /**
     * KNOWN_CODES is keyed by the code alone, without sub code, and a code that is absent gives
     * null from a map lookup. Keys are plain uppercase strings, some with letters after the digits
     * as in "P130A", so a lookup must use that exact form. Entries cover only P and U codes; none
     * start with C or B.
     */
    companion object {
        /**
         * Category letters used as the code prefix.
         * i.e. P\C\B/U\
         */
        val CATEGORY_LETTERS = arrayOf('P', 'C', 'B', 'U')

        /**
         * Known codes and their description.
         */
        val KNOWN_CODES = mapOf(
            Pair("P0030", "Lambda heater OC"),
            Pair("P0031", "Lambda heater SC to Gnd"),
            Pair("P0032", "Lambda heater SC to Vbatt"),

            Pair("P0105", "Air pressure error"),
            Pair("P0107", "MAP sensor SC to Gnd, OC"),
            Pair("P0108", "MAP sensor SC to Vbatt"),

            Pair("P0110", "Air temp error"),
            Pair("P0111", "Air temp not plausible"),
            Pair("P0112", "Air temp SC to Gnd"),
            Pair("P0113", "Air temp SC to Vbatt"),
            Pair("P0114", "Air temp OC"),
            Pair("P0115", "Coolant temp"),
            Pair("P0116", "Coolant temp not plausible"),
            Pair("P0117", "Coolant temp SC to Gnd"),
            Pair("P0118", "Coolant temp SC to Vbatt, OC"),
            Pair("P0119", "Coolant temp OC"),
            Pair("P0120", "TPS SC to Gnd"),
            Pair("P0123", "TPS SC to Vbatt"),

            Pair("P0130", "Lambda sensor SC to Gnd"),
            Pair("P0132", "Lambda sensor SC to Vbatt"),
            Pair("P0133", "Lambda sensor not plausible"),
            Pair("P0134", "Lambda sensor OC"),
            Pair("P0138", "Lambda sensor 2"),
            Pair("P0150", "Lambda sensor"),
            Pair("P0155", "Lambda sensor"),

            Pair("P0201", "Injector OC"),
            Pair("P0202", "Injector"),
            Pair("P0230", "Fuel pump"),
            Pair("P0261", "Injector SC to Gnd, OC"),
            Pair("P0262", "Injector SC to Vbatt"),

            Pair("P0217", "Engine overheat or not plausible"),
            Pair("P0230", "Fuel Pump or relay"),
            Pair("P0231", "Fuel Pump or relay SC to Gnd, OC"),
            Pair("P0232", "Fuel Pump or relay SC to Vbatt"),

            Pair("P0301", "Misfire"),
            Pair("P0335", "Crank sensor"),
            Pair("P0336", "Crank signal not plausible"),
            Pair("P0351", "Coil"),
            Pair("P0352", "Coil"),

            Pair("P0410", "Secondary air valve"),
            Pair("P0458", "Canister purge OC or Gnd CC"),
            Pair("P0459", "Canister purge SC to Vbatt"),
            Pair("P0480", "Fan relay"),
            Pair("P0501", "Front speed sensor"),

            Pair("P0505", "Idle Stepper OC"),
            Pair("P0506", "Idle too low"),
            Pair("P0507", "Idle too high"),
            Pair("P0508", "Idle Stepper SC to Gnd"),
            Pair("P0509", "Idle Stepper SC to Vbatt"),
            Pair("P0511", "Idle Stepper OC"),
            Pair("P0512", "Ignition button not plausible"),

            Pair("P0560", "Battery voltage"),
            Pair("P0562", "Volts too low"),
            Pair("P0563", "Volts too high"),

            Pair("P0601", "ECU checksum error"),
            Pair("P0604", "ECU ram error"),
            Pair("P0605", "ECU rom error"),
            Pair("P0606", "ECU error"),
            Pair("P0611", "Data buffer full"),

            Pair("P0650", "MIL lamp OC"),
            Pair("P0691", "Fan SC to Gnd"),
            Pair("P0692", "Fan SC to Vbatt"),

            Pair("P0171", "Too lean"),
            Pair("P0172", "Too rich"),

            Pair("P1101", "TPS not plausible"),
            Pair("P1106", "Air pressure not plausible"),
            Pair("P1108", "Manifold pressure not plausible"),

            Pair("P1206", "Air pressure OC"),
            Pair("P1300", "Headlight relay"),
            Pair("P1301", "CAT damage due to misfire"),
            Pair("P1308", "Wheel radius calib failed"),
            Pair("P130A", "Headlights relay SC to Vbatt"),
            Pair("P130B", "Headlights relay SC to Gnd"),
            Pair("P130C", "Headlights relay OC"),

            Pair("P1536", "Tilt switch"),
            Pair("P1607", "Data buffer full"),

            Pair("P1651", "MIL lamp SC to Gnd"),
            Pair("P1652", "MIL lamp SC to Vbatt"),
            Pair("P1761", "Tilt sensor SC to Vbatt"),
            Pair("P1762", "Tilt sensor SC to Gnd"),
            Pair("P1800", "Wheel radius not plausible"),

            Pair("P1964", "ASR lamp SC to Vbatt"),
            Pair("P1965", "ASR lamp SC to Gnd, OC"),
            Pair("P2158", "Rear speed sensor"),
            Pair("P2300", "Coil SC to Gnd"),
            Pair("P2301", "Coil SC to Vbatt"),

            Pair("U0001", "CAN SC to Gnd"),
            Pair("U0002", "CAN error"),
            Pair("U0121", "CAN to ABS OC"),
            Pair("U0167", "Immobiliser error"),
            Pair("U0486", "Immobiliser not plausible"),
            Pair("U0185", "Immobiliser OC"),
            Pair("U1121", "CAN to ABS not plausible"),
            Pair("U1185", "Immobiliser SC to Gnd"))
    }
}
