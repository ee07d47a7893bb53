/*
 * Holds typed references to the bin edit dialog's name label, the rpm field, the two speed limit
 * fields with their labels, the asrThing checkbox with its label, and the save and cancel buttons.
 * inflate is the only way to build one, and it looks each view up once so callers read the fields
 * instead of searching again.
 */
package com.pelderex.vespadiag.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.pelderex.vespadiag.R;

/**
 * View binding for res/layout/dlgbinedit.xml (BinEditDialog), written by hand in the shape of a generated one.
 */
public final class DlgbineditBinding {
    private final LinearLayout rootView;
    public final TextView name;
    public final EditText rpmLimitEdit;
    public final TextView speedLimitText;
    public final EditText speedLimitEdit;
    public final TextView speedLimit2Text;
    public final EditText speedLimit2Edit;
    public final TextView asrThingText;
    public final MaterialCheckBox asrThingEdit;
    public final Button save;
    public final Button cancel;

    /**
     * The cast throws ClassCastException unless the layout's root is a LinearLayout. No lookup is
     * checked, so an id absent from the layout leaves its field null.
     */
    private DlgbineditBinding(View rootView) {
        this.rootView = (LinearLayout) rootView;
        this.name = rootView.findViewById(R.id.name);
        this.rpmLimitEdit = rootView.findViewById(R.id.rpmLimitEdit);
        this.speedLimitText = rootView.findViewById(R.id.speedLimitText);
        this.speedLimitEdit = rootView.findViewById(R.id.speedLimitEdit);
        this.speedLimit2Text = rootView.findViewById(R.id.speedLimit2Text);
        this.speedLimit2Edit = rootView.findViewById(R.id.speedLimit2Edit);
        this.asrThingText = rootView.findViewById(R.id.asrThingText);
        this.asrThingEdit = rootView.findViewById(R.id.asrThingEdit);
        this.save = rootView.findViewById(R.id.save);
        this.cancel = rootView.findViewById(R.id.cancel);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DlgbineditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the new root rather than parent, while a
        // non-null parent still supplies its layout params; attachToParent true needs a non-null
        // parent for addView.
        View root = inflater.inflate(R.layout.dlgbinedit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new DlgbineditBinding(root);
    }
}
