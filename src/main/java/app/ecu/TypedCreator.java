package app.ecu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One Parcelable.Creator class serves several parcelable types: kind 0 builds BinInfo, 1 IntPair,
 * 2 ProfileInfo, 3 EcuImage, and any other kind PartInfo. Each branch must read values in exactly
 * the order the matching writeToParcel writes them.
 */
public final class TypedCreator implements Parcelable.Creator {
    public final int kind;

    public TypedCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel source) {
        switch (kind) {
            case 0:
                // Java evaluates arguments left to right, so the reads happen in parcel order. The
                // checksum flag uses two ints only when the first is non-zero, and null otherwise.
                return new BinInfo(source.readInt(), source.readInt(), source.readInt(), source.readInt(),
                        source.readInt(), source.readInt(), source.readInt(), source.readInt(),
                        source.readInt() == 0 ? null : Boolean.valueOf(source.readInt() != 0), source.readInt(),
                        source.readInt());
            case 1:
                return new IntPair(source.readInt(), source.readInt());
            case 2:
                return new ProfileInfo(source.readString(), source.readString());
            case 3:
                // The EcuImage layout is a count, that many IntPairs, then two more ints. A
                // negative count makes the ArrayList constructor throw IllegalArgumentException.
                int count = source.readInt();
                List<IntPair> regions = new ArrayList(count);
                for (int i = 0; i != count; ++i)
                    regions.add(IntPair.CREATOR.createFromParcel(source));
                return new EcuImage(regions, source.readInt(), source.readInt());
            default:
                // One int is read and discarded before a PartInfo is returned.
                source.readInt();
                return new PartInfo();
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new BinInfo[size];
            case 1:
                return new IntPair[size];
            case 2:
                return new ProfileInfo[size];
            case 3:
                return new EcuImage[size];
            default:
                return new PartInfo[size];
        }
    }
}
