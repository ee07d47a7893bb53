/*
 * Base type for ECU identification records: part number, hardware and software versions, a
 * sub-version and a VIN, shown as text lines. buildLines builds the lines for one mode. If another
 * record is given, each field that EcuFileService.matches does not confirm as equal is highlighted
 * in red. buildText joins those lines with newlines, and describe is the labelled, no-comparison
 * shortcut. Subclasses override parse and may override buildLines to add lines of their own.
 * hasVin decides by concrete type alone whether a VIN line appears.
 */
package app.ecu;

import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import app.util.StringUtils;
import kotlin.text.StringsKt;

public abstract class EcuInfo implements Parcelable {
    public String partNum;
    public String softVer;
    public String subVer;
    public String hardVer;
    public String vin;

    public static SpannableStringBuilder describe(EcuInfo ecuInfo) {
        return ecuInfo.buildText('l', null);
    }

    /**
     * A newline is inserted only between lines, never before the first or after the last; an empty
     * list gives an empty builder.
     */
    public final SpannableStringBuilder buildText(char mode, EcuInfo other) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Iterator<CharSequence> iterator = buildLines(mode, other).iterator();
        while (iterator.hasNext()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(iterator.next());
        }
        return sb;
    }

    public ArrayList<CharSequence> buildLines(char mode, EcuInfo other) {
        CharSequence partNum      = this.partNum;
        CharSequence hardVer      = this.hardVer;
        CharSequence softVer      = this.softVer;
        CharSequence vin          = this.vin;
        ArrayList<CharSequence> lines = new ArrayList<>();
        // A field counts as a mismatch when matches returns anything other than Boolean.TRUE,
        // including null. A null field becomes an empty string, so the length checks below cannot
        // fail on null.
        if (other != null &&
                !Objects.equals(EcuFileService.matches(this.partNum, other.partNum), Boolean.TRUE)) {
            partNum = StringUtils.highlightRed(this.partNum != null ? this.partNum : "");
        } else if (partNum == null) {
            partNum = "";
        }
        if (other != null &&
                !Objects.equals(EcuFileService.matches(this.hardVer, other.hardVer), Boolean.TRUE)) {
            hardVer = StringUtils.highlightRed(this.hardVer != null ? this.hardVer : "");
        } else if (hardVer == null) {
            hardVer = "";
        }
        if (other != null &&
                !Objects.equals(EcuFileService.matches(this.softVer, other.softVer), Boolean.TRUE)) {
            softVer = StringUtils.highlightRed(this.softVer != null ? this.softVer : "");
        } else if (softVer == null) {
            softVer = "";
        }
        // The VIN is compared only when both records are of a VIN-bearing type; otherwise it is
        // shown plain.
        if (!this.hasVin() || other == null || !other.hasVin() ||
                Objects.equals(EcuFileService.matches(this.vin, other.vin), Boolean.TRUE)) {

            if (vin == null)
                vin = "";
        }
        else
            vin = StringUtils.highlightRed(this.vin != null ? this.vin : "");

        // Mode 'i' indents each value, mode 'l' labels it, and any other mode produces just the
        // toString line. Empty part number, hardware or software values are skipped in both
        // formatted modes.
        switch (mode) {
            case 'i': {
                if (partNum.length() > 0) {
                    lines.add(new SpannableStringBuilder("    ").append(partNum));
                }
                if (hardVer.length() > 0) {
                    lines.add(new SpannableStringBuilder("    ").append(hardVer));
                }
                if (softVer.length() > 0) {
                    SpannableStringBuilder subLine =
                            new SpannableStringBuilder("    ").append(softVer);
                    // The sub-version is attached only to a non-empty software line, joined with "
                    // - " in 'i' mode and two spaces in 'l' mode.
                    if (subVer != null && subVer.length() != 0) {
                        subLine.append(" - " + subVer);
                    }
                    lines.add(subLine);
                }
                // The VIN line is added whenever the type carries a VIN, even if the value is
                // empty.
                if (hasVin()) {
                    // an empty or all-blank VIN is shown as "(blank VIN)"
                    if (StringsKt.trim(vin).length() == 0) {
                        vin = "(blank VIN)";
                    }
                    vin = new SpannableStringBuilder("    ").append(vin);
                    lines.add(vin);
                }
                break;
            }
            case 'l': {
                if (partNum.length() > 0) {
                    lines.add(new SpannableStringBuilder("PartNum: ").append(partNum));
                }
                if (hardVer.length() > 0) {
                    lines.add(new SpannableStringBuilder("HardVer: ").append(hardVer));
                }
                if (softVer.length() > 0) {
                    SpannableStringBuilder subLine =
                            new SpannableStringBuilder("SoftVer: ").append(softVer);
                    if (subVer != null && subVer.length() != 0) {
                        subLine.append("  " + subVer);
                    }
                    lines.add(subLine);
                }
                // Unlike 'i' mode, an empty VIN here prints as a bare "VIN: " label.
                if (hasVin()) {
                    vin = new SpannableStringBuilder("VIN: ").append(vin);
                    lines.add(vin);
                }
                break;
            }
            default: {
                lines.add(toString());
            }
        }
        return lines;

    }

    /**
     * Depends only on the runtime class, not on whether vin holds a value; a BinInfo, for example,
     * returns false.
     */
    public final boolean hasVin() {
        return this instanceof ProfileInfo
               || this instanceof EcuImage
               || this instanceof PartInfo;
    }

    /**
     * Types that can read an image override this; calling it on any other subclass throws
     * AssertionError.
     */
    public void parse(byte[] bytes) throws Exception {
        throw new AssertionError("not implemented");
    }

    /**
     * A null softVer or hardVer prints as "null" when partNum is set.
     */
    @Override
    public String toString() {
        if (partNum != null) {
            return partNum + " " + softVer + " " + hardVer;
        } else {
            return super.toString();
        }
    }

}
