/*
 * Pulls identification strings and a few calibration values out of a 327680- or 524288-byte ECU
 * image, and shows them as extra display lines. parse scans from offset 131072 for a four-byte
 * marker that recurs within 100 bytes. It reads the part number, software and hardware versions
 * and a BCD build date at fixed offsets from that marker into the inherited fields. The
 * hardware-version text then decides which byte-pattern searches run to find the rpm and speed
 * words. For 524288-byte images a stored 16-bit word is compared with a wrapping byte sum.
 * buildLines appends the results to the base class lines, and writeToParcel stores the numeric
 * fields in the order TypedCreator kind 0 reads them.
 */
package app.ecu;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Objects;

import app.util.Pair;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class BinInfo extends EcuInfo {

    /**
     * TypedCreator kind 0 rebuilds a BinInfo by reading ints in the same order writeToParcel
     * writes them, so the two must change together.
     */
    public static final Parcelable.Creator<BinInfo> CREATOR = new TypedCreator(0);

    /**
     * rpm, rpmLow, speed and speed2 are little-endian 16-bit words read from the image, and rpmHP,
     * rpmLP, speedP, speed2P and asrThingPos are the byte offsets they were read from. Each stays
     * 0 when its pattern was not found or the read threw.
     */
    public int     rpm;
    public int     rpmLow;
    public int     rpmHP;
    public int     rpmLP;
    public int     speed;
    public int     speedP;
    public int     speed2;
    /**
     * Stays null unless parse reaches the checksum comparison, which happens only for 524288-byte
     * images. Otherwise it tells whether the stored word equals the computed sum.
     */
    public Boolean codeChksumValid;
    public int     asrThingPos;
    public int     speed2P;
    /**
     * Unlike the word fields this is one signed byte, so stored values above 127 come out
     * negative.
     */
    public int     asrThing;

    /**
     * Everything starts at zero and the checksum flag at null, so buildLines adds nothing of its
     * own until parse fills the fields.
     */
    public BinInfo() {
        this(0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0);
    }

    /**
     * Mode 'l' adds labelled lines and mode 'i' adds indented lines, both after the base class
     * lines. Any other mode adds nothing here. A zero rpm or speed, or a null checksum flag,
     * leaves its line out.
     */
    @Override
    public ArrayList buildLines(char mode, EcuInfo other) {
        ArrayList lines = super.buildLines(mode, other);
        String invalidText = "INVALID";
        if (mode != 'i') {
            if (mode == 'l') {
                int rpm = this.rpm;
                if (rpm != 0) {
                    lines.add("RPM: " + rpm);
                }
                int speed = this.speed;
                if (speed != 0) {
                    // Speed is divided by 4 with integer division, so a stored 403 shows as "KPH:
                    // 100". speed2 is appended in parentheses only when it is positive.
                    String kphText = "KPH: " + speed / 4;
                    int speed2 = this.speed2;
                    if (speed2 > 0) {
                        kphText = kphText + " (" + speed2 / 4 + ")";
                    }
                    lines.add(kphText);
                }
                Boolean chksumValid = this.codeChksumValid;
                if (chksumValid != null) {
                    // Only Boolean.TRUE prints "valid"; a FALSE flag prints the INVALID text.
                    lines.add("Chksum: ".concat(chksumValid.equals(Boolean.TRUE) ? "valid" : invalidText));
                }
            }
        }
        else {
            int rpm = this.rpm;
            if (rpm != 0) {
                lines.add("    " + rpm + " RPM");
            }
            int speed = this.speed;
            if (speed != 0) {
                String kphText = "    " + speed / 4;
                int speed2 = this.speed2;
                if (speed2 > 0) {
                    kphText = kphText + " (" + speed2 / 4 + ")";
                }
                lines.add(kphText + " KPH");
            }
            Boolean chksumValid = this.codeChksumValid;
            if (chksumValid != null) {
                lines.add("    chksum ".concat(chksumValid.equals(Boolean.TRUE) ? "valid" : invalidText));
            }
        }
        return lines;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Throws on a wrong size before anything is read. On a bad identification it throws only after
     * the checksum step, so codeChksumValid and any fields already found may be set when that
     * exception arrives.
     */
    @Override
    public void parse(byte[] bytes) throws Exception {
        // The message reports whole kilobytes, so a 262144-byte input gives "Bad file size
        // 256KB".
        if (bytes.length != 327680 && bytes.length != 524288)
            throw new Exception("Bad file size  " + bytes.length / 1024 + "KB");
        // The marker scan stops 100 bytes before the end of the array.
        int end = bytes.length - 100;
        // The scan skips the first 131072 bytes of the image.
        int tail = 131072;
        int pos = 131072;
        boolean identified;
        search:
        while (true) {
            if (pos >= end) {
                identified = false;
                break;
            }
            // The marker bytes are compared as signed Java bytes, which is why negative literals
            // appear here.
            if (bytes[pos] == -86) {
                int next = pos + 1;
                if (bytes[next] == 85 && bytes[pos + 2] == -52 && bytes[pos + 3] == 51) {
                    // a second marker must follow within 100 bytes
                    for (; next < pos + 100; next++) {
                        if (bytes[next] == -86 && bytes[next + 1] == 85 && bytes[next + 2] == -52
                                && bytes[next + 3] == 51) {
                            Charset charset = Charsets.UTF_8;
                            // Every field offset below is counted from pos, the first marker, not
                            // from next where the second marker was found.
                            this.partNum = StringsKt.trim(new String(bytes, pos + 44, 12, charset)).toString();
                            this.softVer = StringsKt.trim(new String(bytes, pos + 30, 10, charset)).toString();
                            this.hardVer = StringsKt.trim(new String(bytes, pos + 64, 15, charset)).toString();
                            // three BCD bytes: year, month, day
                            byte year = bytes[pos + 10];
                            byte month = bytes[pos + 11];
                            byte day = bytes[pos + 12];
                            // Each BCD byte gives tens from its high nibble and units from its low
                            // nibble, so 0x12 gives 12. No zero padding is added, so 0x03 gives
                            // "3", and 2000 is added to the year.
                            this.subVer = ((year >> 4 & 0xf) * 10 + (year & 0xf) + 2000) + "-"
                                    + ((month >> 4 & 0xf) * 10 + (month & 0xf))
                                    + "-" + ((day >> 4 & 0xf) * 10 + (day & 0xf));
                            String hardVer = this.hardVer;
                            if (hardVer != null) {
                                // If hardVer contains 3G, MIU1 or MIU2, the else branch runs and
                                // searches only for rpm. Otherwise the rpm, speed, second-speed
                                // and asrThing searches run only when it contains 4G, and any
                                // other text runs none of them. Every path then reaches the
                                // optional search further down.
                                if (!hardVer.contains("3G") && !hardVer.contains("MIU1") &&
                                        !hardVer.contains("MIU2")) {
                                    if (hardVer.contains("4G")) {
                                        try {
                                            // A negative result from findPattern is taken as no
                                            // match, and the fields then keep their current
                                            // values.
                                            int match = EcuFileService.findPattern(bytes,
                                                    new int[]{242, 252, -1, -1, 34, 252, -1, -1, 66, 252, -1, -1, 253,
                                                            29});
                                            if (match >= 0) {
                                                // The two bytes form a little-endian 16-bit address,
                                                // and 491520 is added to reach the image offset. For
                                                // example, bytes 0x34, 0x12 give 4660, so rpmHP
                                                // becomes 496180, and rpmLow is read from the word
                                                // two bytes later.
                                                int addr = (bytes[match + 18] & 0xff)
                                                        + ((bytes[match + 19] & 0xff) << 8);
                                                this.rpmHP = addr + 491520;
                                                this.rpm = (bytes[this.rpmHP] & 0xff)
                                                        + ((bytes[addr + 491521] & 0xff) << 8);
                                                this.rpmLP = 491522 + addr;
                                                this.rpmLow = (bytes[this.rpmLP] & 0xff)
                                                        + ((bytes[addr + 491523] & 0xff) << 8);
                                            }
                                        }
                                        catch (Throwable failure) {
                                            this.rpmHP = 0;
                                            this.rpm = 0;
                                            this.rpmLP = 0;
                                            this.rpmLow = 0;
                                        }
                                        // Each search has its own try block, so a failure in one
                                        // does not stop the searches after it.
                                        try {
                                            int match = EcuFileService.findPattern(bytes,
                                                    new int[]{242, 248, -1, -1, 66, 248, -1, -1, 157, 10, 243,
                                                            242});
                                            if (match >= 0) {
                                                int addr = (bytes[match + 6] & 0xff)
                                                        + ((bytes[match + 7] & 0xff) << 8);
                                                this.speedP = addr + 491520;
                                                this.speed = (bytes[this.speedP] & 0xff)
                                                        + ((bytes[addr + 491521] & 0xff) << 8);
                                            }
                                        }
                                        catch (Throwable failure) {
                                            this.speedP = 0;
                                            this.speed = 0;
                                        }
                                        try {
                                            int match = EcuFileService.findPattern(bytes,
                                                    new int[]{136, 144, 136, 128, 242, 252, -1, -1, 246, 252, -1, -1,
                                                            243, 242, -1, -1, 71, 242, 170, 0});
                                            if (match >= 0) {
                                                int addr = (bytes[match + 6] & 0xff)
                                                        + ((bytes[match + 7] & 0xff) << 8);
                                                this.speed2P = addr + 491520;
                                                this.speed2 = (bytes[this.speed2P] & 0xff)
                                                        + ((bytes[addr + 491521] & 0xff) << 8);
                                            }
                                        }
                                        catch (Throwable failure) {
                                            this.speed2P = 0;
                                            this.speed2 = 0;
                                        }
                                        try {
                                            int match = EcuFileService.findPattern(bytes,
                                                    new int[]{243, 242, -1, -1, 45, 8, 243, 244, -1, -1, 247, 244, -1,
                                                            -1});
                                            if (match >= 0) {
                                                this.asrThingPos = (bytes[match + 2] & 0xff)
                                                        + ((bytes[match + 3] & 0xff) << 8) + 491520;
                                                // The byte is stored without masking, unlike the
                                                // words above.
                                                this.asrThing = bytes[this.asrThingPos];
                                            }
                                        }
                                        catch (Throwable failure) {
                                            this.asrThingPos = 0;
                                            this.asrThing = 0;
                                        }
                                    }
                                } else {
                                    try {
                                        int match = EcuFileService.findPattern(bytes,
                                                new int[]{242, -1, -1, -1, 66, -1, -1, -1, 157, 11, 246, 142, -1, -1,
                                                        13, 8});
                                        if (match >= 0) {
                                            int base;
                                            // The address word sits 22 bytes into this pattern.
                                            // The base offset depends on the variant: 278528 for
                                            // MIU1 or MIU2 text and 491520 for 3G.
                                            if (!hardVer.contains("MIU1") && !hardVer.contains("MIU2")) {
                                                base = 491520;
                                            } else {
                                                base = 278528;
                                            }
                                            int addr = (bytes[match + 22] & 0xff) + ((bytes[match + 23] & 0xff) << 8);
                                            this.rpmHP = addr + base;
                                            this.rpm = (bytes[this.rpmHP] & 0xff)
                                                    + ((bytes[this.rpmHP + 1] & 0xff) << 8);
                                            this.rpmLP = addr + 2 + base;
                                            this.rpmLow = (bytes[this.rpmLP] & 0xff)
                                                    + ((bytes[this.rpmLP + 1] & 0xff) << 8);
                                        }
                                    }
                                    catch (Throwable failure) {
                                        this.rpmHP = 0;
                                        this.rpm = 0;
                                        this.rpmLP = 0;
                                        this.rpmLow = 0;
                                    }
                                }
                                try {
                                    int[] shortPattern = {247, 142, -1, -1, 247, 142, -1, -1, 243, 242, -1, -1, 247,
                                            242, -1, -1};
                                    int match = EcuFileService.findPattern(bytes,
                                            new int[]{247, 142, -1, -1, 247, 142, -1, -1, 243, 242, -1, -1, 247, 242,
                                                    -1, -1, 247, 142, -1, -1, 243, 244, -1, -1, 247, 244, -1, -1});
                                    // If the long pattern matches, the address words are taken 22
                                    // bytes into it. Otherwise the shorter pattern is tried, and a
                                    // match there is taken 10 bytes in.
                                    if (match >= 0) {
                                        match += 22;
                                    } else {
                                        int shortMatch = EcuFileService.findPattern(bytes, shortPattern);
                                        match = shortMatch >= 0 ? shortMatch + 10 : -1;
                                    }
                                    if (match >= 0) {
                                        byte firstValue = bytes[(bytes[match] & 0xff)
                                                + ((bytes[match + 1] & 0xff) << 8) + 491520];
                                        if ((bytes[match + 6] & 0xff) + ((bytes[match + 7] & 0xff) << 8) == 63219) {
                                            byte secondValue = bytes[(bytes[match + 8] & 0xff)
                                                    + ((bytes[match + 9] & 0xff) << 8) + 491520];
                                        }
                                    }
                                }
                                catch (Throwable failure) {
                                    // values at this location are optional
                                }
                            }
                            // Identification succeeds once the second marker is found, whether or
                            // not any pattern search matched.
                            identified = true;
                            break search;
                        }
                    }
                    // The inner loop leaves next at pos+100 and found no marker before it, so the
                    // search goes on from there.
                    pos = next;
                    continue;
                }
            }
            pos++;
        }
        Pair[] regions;
        int checksumPos;
        // Pair holds a start and a length. Each region runs to the end of its file size:
        // 65536+262144 = 327680 and 131072+393216 = 524288. The stored word lies inside the summed
        // range.
        // It is left out of the sum.
        if (bytes.length == 327680) {
            regions = new Pair[]{new Pair(65536, 262144)};
            checksumPos = 294832;
        } else {
            regions = new Pair[]{new Pair(131072, 393216)};
            checksumPos = 487352;
        }
        // codeChksumValid is assigned only for 524288-byte images; a 327680-byte image keeps
        // whatever value the field held before parse.
        if (bytes.length == 524288) {
            // The stored checksum is a little-endian 16-bit word. Casting it to short matches the
            // short sum below, so both sides compare as signed 16-bit values.
            short stored = (short) ((bytes[checksumPos] & 0xff) + ((bytes[checksumPos + 1] & 0xff) << 8));
            short sum = 0;
            for (Pair region : regions) {
                int index = ((Number) region.first).intValue();
                int regionEnd = ((Number) region.second).intValue() + index;
                for (; index < regionEnd; index++) {
                    if (index == checksumPos || index == checksumPos + 1)
                        continue;
                    // Bytes are added as unsigned values and the total is cut to 16 bits, so a
                    // running sum of 65535 plus a byte of 2 becomes 1.
                    sum = (short) ((sum & 0xffff) + (bytes[index] & 0xff));
                }
            }
            this.codeChksumValid = stored == sum;
            if (bytes.length == 524288) {
                for (; tail < 524288; tail++) {
                    byte tailByte = bytes[tail];
                }
            }
        }
        // identified is set only when the second marker was found before the scan passed end.
        if (!identified) {
            throw new Exception("Failed identify ecu");
        }
    }

    /**
     * Compares every BinInfo field, including the offsets; the inherited identification strings
     * play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BinInfo))
            return false;
        BinInfo binInfo = (BinInfo) o;
        if (this.rpm != binInfo.rpm)
            return false;
        if (this.rpmLow != binInfo.rpmLow)
            return false;
        if (this.rpmHP != binInfo.rpmHP)
            return false;
        if (this.rpmLP != binInfo.rpmLP)
            return false;
        if (this.speed != binInfo.speed)
            return false;
        if (this.speedP != binInfo.speedP)
            return false;
        if (this.speed2 != binInfo.speed2)
            return false;
        if (this.speed2P != binInfo.speed2P)
            return false;
        if (!Objects.equals(this.codeChksumValid, binInfo.codeChksumValid))
            return false;
        if (this.asrThing != binInfo.asrThing)
            return false;
        return this.asrThingPos == binInfo.asrThingPos;
    }

    /**
     * Hashes the same fields equals compares, in the same order, so equal objects give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = rpm;
        result = 31 * result + rpmLow;
        result = 31 * result + rpmHP;
        result = 31 * result + rpmLP;
        result = 31 * result + speed;
        result = 31 * result + speedP;
        result = 31 * result + speed2;
        result = 31 * result + speed2P;
        result = 31 * result + (codeChksumValid == null ? 0 : codeChksumValid.hashCode());
        result = 31 * result + asrThing;
        result = 31 * result + asrThingPos;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder text =
                new StringBuilder("BINInfo(rpm=").append(rpm).append(", rpmLow=").append(rpmLow).append(", rpmHP=").append(rpmHP)
                .append(", rpmLP=").append(rpmLP).append(", speed=").append(speed).append(", speedP=").append(speedP)
                .append(", speed2=").append(speed2).append(", speed2P=").append(speed2P).append(", codeChksumValid=").append(codeChksumValid)
                .append(", asrThing=").append(asrThing).append(", asrThingPos=");
        return text.append(asrThingPos).append(")").toString();
    }

    /**
     * The nullable checksum flag is written as a presence int and, only if present, a value int.
     * The reader in TypedCreator reads the second int only when the first is non-zero, which keeps
     * the following ints aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rpm);
        dest.writeInt(this.rpmLow);
        dest.writeInt(this.rpmHP);
        dest.writeInt(this.rpmLP);
        dest.writeInt(this.speed);
        dest.writeInt(this.speedP);
        dest.writeInt(this.speed2);
        dest.writeInt(this.speed2P);
        Boolean chksumValid = this.codeChksumValid;
        dest.writeInt(chksumValid == null ? 0 : 1);
        if (chksumValid != null) {
            dest.writeInt(chksumValid.booleanValue() ? 1 : 0);
        }
        dest.writeInt(this.asrThing);
        dest.writeInt(this.asrThingPos);
    }

    /**
     * The parameter order is exactly the order TypedCreator kind 0 reads the values from a Parcel.
     */
    public BinInfo(int rpm, int rpmLow, int rpmHP, int rpmLP, int speed, int speedP, int speed2, int speed2P, Boolean codeChksumValid, int asrThing, int asrThingPos) {
        this.rpm = rpm;
        this.rpmLow = rpmLow;
        this.rpmHP = rpmHP;
        this.rpmLP = rpmLP;
        this.speed = speed;
        this.speedP = speedP;
        this.speed2 = speed2;
        this.speed2P = speed2P;
        this.codeChksumValid = codeChksumValid;
        this.asrThing = asrThing;
        this.asrThingPos = asrThingPos;
    }

}
