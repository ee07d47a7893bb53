/*
 * Saved view state for a bottom sheet. It keeps five values, written after the superclass state
 * and read back in the same order, with booleans stored as 1 or 0. One constructor copies them
 * from a BottomSheetBehavior, and the other restores them from a Parcel.
 */
package app.ui.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import state.ValueState;

import view.SavedStateBase;

public final class BottomSheetState extends SavedStateBase {

    public static final Parcelable.Creator<BottomSheetState> CREATOR = new ValueState(7);
    public final boolean fitToContents;
    public final boolean hideable;
    public final int peekHeight;
    public final boolean skipCollapsed;
    public final int state;

    public BottomSheetState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        peekHeight     = parcel.readInt();
        state          = parcel.readInt();
        // Only an exact 1 reads back as true; any other int gives false.
        hideable       = parcel.readInt() == 1;
        skipCollapsed  = parcel.readInt() == 1;
        fitToContents  = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(peekHeight);
        parcel.writeInt(state);
        parcel.writeInt(hideable      ? 1 : 0);
        parcel.writeInt(skipCollapsed ? 1 : 0);
        parcel.writeInt(fitToContents ? 1 : 0);
    }

    /**
     * Starts from AbsSavedState.EMPTY_STATE, so no parent view state is carried. The five values
     * are copied from the behavior in the same order they are later written.
     */
    public BottomSheetState(BottomSheetBehavior sheetBehavior) {
        super(AbsSavedState.EMPTY_STATE);
        peekHeight     = sheetBehavior.N;
        state          = sheetBehavior.e;
        hideable       = sheetBehavior.b;
        skipCollapsed  = sheetBehavior.I;
        fitToContents  = sheetBehavior.J;
    }
}
