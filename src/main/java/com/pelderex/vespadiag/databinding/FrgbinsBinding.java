/*
 * Gives the BINs tab typed access to its views: the adaptive map table and its file name label,
 * the slow write checkbox and twelve MyMaterialButton action buttons. inflate builds the layout
 * and passes its root to the private constructor, which resolves every view once. Callers then use
 * the public fields and getRoot.
 */
package com.pelderex.vespadiag.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.pelderex.lib.widgets.MyMaterialButton;
import com.pelderex.vespadiag.R;

/**
 * View binding for res/layout/frgbins.xml (BINs tab), written by hand in the shape of a generated one.
 */
public final class FrgbinsBinding {
    private final ScrollView rootView;
    /** Adaptive map of an EEPROM image. */
    public final TableLayout adaptiveTable;
    /** File name shown above the adaptive map. */
    public final TextView adaptiveName;
    /** Slow write option of the BIN write. */
    public final MaterialCheckBox slowWrite;
    /**
     * The layout must declare MyMaterialButton for these ids, because findViewById's generic
     * result is cast on assignment and a different widget class fails with ClassCastException.
     */
    public final MyMaterialButton readBin;
    public final MyMaterialButton writeBin;
    public final MyMaterialButton recover;
    public final MyMaterialButton readEeprom;
    public final MyMaterialButton writeEeprom;
    public final MyMaterialButton binInfo;
    public final MyMaterialButton scanBins;
    public final MyMaterialButton removeSpeedlimit;
    public final MyMaterialButton eepromInfo;
    public final MyMaterialButton scanEeproms;
    public final MyMaterialButton removeKeys;
    public final MyMaterialButton eepromAdaptive;

    private FrgbinsBinding(View rootView) {
        // Throws ClassCastException if the root is not a ScrollView. Lookups are unchecked, so a
        // missing id yields a null field rather than an error.
        this.rootView = (ScrollView) rootView;
        this.adaptiveTable = rootView.findViewById(R.id.adaptiveTable);
        this.adaptiveName = rootView.findViewById(R.id.adaptiveName);
        this.slowWrite = rootView.findViewById(R.id.slowWrite);
        this.readBin = rootView.findViewById(R.id.readBin);
        this.writeBin = rootView.findViewById(R.id.writeBin);
        this.recover = rootView.findViewById(R.id.recover);
        this.readEeprom = rootView.findViewById(R.id.readEeprom);
        this.writeEeprom = rootView.findViewById(R.id.writeEeprom);
        this.binInfo = rootView.findViewById(R.id.binInfo);
        this.scanBins = rootView.findViewById(R.id.scanBins);
        this.removeSpeedlimit = rootView.findViewById(R.id.removeSpeedlimit);
        this.eepromInfo = rootView.findViewById(R.id.eepromInfo);
        this.scanEeproms = rootView.findViewById(R.id.scanEeproms);
        this.removeKeys = rootView.findViewById(R.id.removeKeys);
        this.eepromAdaptive = rootView.findViewById(R.id.eepromAdaptive);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static FrgbinsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The root is inflated unattached and added by hand only when asked, so the binding wraps
        // the new view either way; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.frgbins, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FrgbinsBinding(root);
    }
}
