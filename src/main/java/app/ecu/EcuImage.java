package app.ecu;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ECU EEPROM image of 4096 or 8192 bytes. Parcels through TypedCreator kind 3.
 *
 * <p>The image is a chain of records from offset 0, each a little-endian 16-bit id, a
 * little-endian 16-bit data length, then the data; an id of 0x0000 or 0xFFFF (erased) or a record
 * running past the end closes the chain. {@link #tables} holds one IntPair per record: minValue
 * is the id, maxValue the offset of its data (e.g. the adaptive maps 720 and 336). Record
 * {@link #ID_IDENT} holds the identity as fixed ASCII fields: part number (12), software version
 * (10), hardware version (15), VIN (17). Record {@link #ID_KEYS} holds the immobiliser key slots:
 * {@link #keysPos} and {@link #keysLen} give its data offset and length (0 when absent).
 */
public final class EcuImage extends EcuInfo {

    public static final Parcelable.Creator<EcuImage> CREATOR = new TypedCreator(3);

    public static final int ID_IDENT = 1;
    public static final int ID_KEYS = 2;

    public List<IntPair> tables;
    public int keysPos;
    public int keysLen;

    public EcuImage() {
        this(new ArrayList<>(), 0, 0);
    }

    public EcuImage(List<IntPair> tables, int keysPos, int keysLen) {
        this.tables = tables;
        this.keysPos = keysPos;
        this.keysLen = keysLen;
    }

    @Override
    public void parse(byte[] bytes) throws Exception {
        if (bytes.length != 4096 && bytes.length != 8192) {
            throw new Exception("Bad file size  " + bytes.length / 1024 + "KB");
        }
        ArrayList<IntPair> found = new ArrayList<>();
        int pos = 0;
        while (pos + 4 <= bytes.length) {
            int id = (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8);
            int len = (bytes[pos + 2] & 0xff) + ((bytes[pos + 3] & 0xff) << 8);
            int data = pos + 4;
            if (id == 0 || id == 0xffff || data + len > bytes.length) {
                break;
            }
            found.add(new IntPair(id, data));
            if (id == ID_IDENT && len >= 54) {
                this.partNum = field(bytes, data, 12);
                this.softVer = field(bytes, data + 12, 10);
                this.hardVer = field(bytes, data + 22, 15);
                this.vin = field(bytes, data + 37, 17);
            } else if (id == ID_KEYS) {
                this.keysPos = data;
                this.keysLen = len;
            }
            pos = data + len;
        }
        this.tables = found;
    }

    private static String field(byte[] bytes, int start, int len) {
        String text = new String(bytes, start, len, StandardCharsets.ISO_8859_1).trim();
        return text.isEmpty() ? null : text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match TypedCreator case 3: the count, each pair, then the two ints.
        dest.writeInt(tables.size());
        for (IntPair pair : tables) {
            pair.writeToParcel(dest, flags);
        }
        dest.writeInt(keysPos);
        dest.writeInt(keysLen);
    }
}
