/*
 * Resolves the fault code tab's views once from the root ScrollView: the read, clear and bufClear
 * buttons, the card, the table, the text view and the useObd checkbox. inflate creates the layout
 * and hands it to bind, and bind alone can wrap a view inflated elsewhere.
 */
package com.pelderex.vespadiag.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.pelderex.lib.widgets.MyMaterialButton;
import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.R;

/** View binding for res/layout/frgdtcs.xml (written by hand). */
public final class FrgdtcsBinding {
    private final ScrollView rootView;
    public final MyMaterialButton bufClear;
    public final MaterialCardView dtcCard;
    public final MyMaterialButton dtcClear;
    public final MyMaterialButton dtcRead;
    public final TableLayout table;
    public final MyTextView text;
    public final MaterialCheckBox useObd;

    private FrgdtcsBinding(ScrollView root) {
        this.rootView = root;
        this.bufClear = root.findViewById(R.id.bufClear);
        this.dtcCard = root.findViewById(R.id.dtcCard);
        this.dtcClear = root.findViewById(R.id.dtcClear);
        this.dtcRead = root.findViewById(R.id.dtcRead);
        this.table = root.findViewById(R.id.table);
        this.text = root.findViewById(R.id.text);
        this.useObd = root.findViewById(R.id.useObd);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static FrgdtcsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached, so the layout root, not parent, is what reaches bind.
        View view = inflater.inflate(R.layout.frgdtcs, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * For a root other than a ScrollView, the cast fails with ClassCastException before any lookup
     * runs. Missing ids are not checked and leave their fields null.
     */
    public static FrgdtcsBinding bind(View view) {
        return new FrgdtcsBinding((ScrollView) view);
    }
}
