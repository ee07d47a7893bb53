/*
 * Holds the live data tab's views: a table, a graph, and the csv and minimal checkboxes, all
 * looked up once from the root ScrollView. inflate creates the layout, optionally attaches it and
 * delegates to bind, which also serves for a view inflated elsewhere.
 */
package com.pelderex.vespadiag.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.pelderex.lib.widgets.GraphView;
import com.pelderex.vespadiag.R;

/** View binding for res/layout/frglive.xml (written by hand). */
public final class FrgliveBinding {
    private final ScrollView rootView;
    public final MaterialCheckBox csv;
    public final GraphView graph;
    public final MaterialCheckBox minimal;
    public final TableLayout table;

    private FrgliveBinding(ScrollView root) {
        this.rootView = root;
        this.csv = root.findViewById(R.id.csv);
        this.graph = root.findViewById(R.id.graph);
        this.minimal = root.findViewById(R.id.minimal);
        this.table = root.findViewById(R.id.table);
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static FrgliveBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.frglive, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * The ScrollView cast happens here, so a wrong root type fails before any lookup; absent ids
     * leave null fields.
     */
    public static FrgliveBinding bind(View view) {
        return new FrgliveBinding((ScrollView) view);
    }
}
