/*
 * Immutable pair of ints, parcelled as minValue then maxValue and rebuilt in that order by
 * TypedCreator kind 1.
 */
package app.ecu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instances carry no behavior beyond parcelling, so equality is by reference only.
 */
public final class IntPair
        implements Parcelable {

    public static final Parcelable.Creator<IntPair> CREATOR =
            new TypedCreator(1);

    public final int minValue;
    public final int maxValue;

    public IntPair(int minValue,
                   int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
    }
}
