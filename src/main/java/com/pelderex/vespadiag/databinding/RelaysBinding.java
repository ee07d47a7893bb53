/*
 * Resolves the relays screen's buttons2 and buttons3 views and twelve MyMaterialButton buttons
 * from the root. bind checks every required view and throws an error naming the first missing one,
 * so a returned binding never has null fields. inflate creates the layout and delegates to bind.
 */
package com.pelderex.vespadiag.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.pelderex.lib.widgets.MyMaterialButton;
import com.pelderex.vespadiag.R;

/**
 * View binding for res/layout/relays.xml, written by hand in the shape of a generated one.
 */
public final class RelaysBinding {
    private final ScrollView rootView;
    public final View buttons2;
    public final View buttons3;
    public final MyMaterialButton canister;
    public final MyMaterialButton coil1;
    public final MyMaterialButton coil2;
    public final MyMaterialButton fan;
    public final MyMaterialButton fuelPump;
    public final MyMaterialButton headlight;
    public final MyMaterialButton idleStep;
    public final MyMaterialButton injector1;
    public final MyMaterialButton injector2;
    public final MyMaterialButton lambda1;
    public final MyMaterialButton lambda2;
    public final MyMaterialButton mil;

    /**
     * buttons must follow the order of bind's ids array, from index 0 canister to index 11 mil;
     * reordering one without the other silently swaps fields.
     */
    private RelaysBinding(ScrollView rootView, View buttons2, View buttons3, MyMaterialButton[] buttons) {
        this.rootView = rootView;
        this.buttons2 = buttons2;
        this.buttons3 = buttons3;
        this.canister = buttons[0];
        this.coil1 = buttons[1];
        this.coil2 = buttons[2];
        this.fan = buttons[3];
        this.fuelPump = buttons[4];
        this.headlight = buttons[5];
        this.idleStep = buttons[6];
        this.injector1 = buttons[7];
        this.injector2 = buttons[8];
        this.lambda1 = buttons[9];
        this.lambda2 = buttons[10];
        this.mil = buttons[11];
    }

    public ScrollView getRoot() {
        return rootView;
    }

    public static RelaysBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.relays, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RelaysBinding bind(View rootView) {
        // The order here fixes the array index each button gets in the constructor, and also the
        // order in which missing views are detected.
        int[] ids = {R.id.canister, R.id.coil1, R.id.coil2, R.id.fan, R.id.fuelPump, R.id.headlight,
                R.id.idleStep, R.id.injector1, R.id.injector2, R.id.lambda1, R.id.lambda2, R.id.mil};
        MyMaterialButton[] buttons = new MyMaterialButton[ids.length];
        // id always holds the id being looked up, so after a failed lookup it names the missing
        // view. Example: if R.id.fan is absent, the loop breaks with i at 3, which differs from
        // ids.length 12, and id is still R.id.fan.
        int id = R.id.buttons2;
        View buttons2 = rootView.findViewById(id);
        if (buttons2 != null) {
            id = R.id.buttons3;
            View buttons3 = rootView.findViewById(id);
            if (buttons3 != null) {
                int i = 0;
                for (; i < ids.length; i++) {
                    id = ids[i];
                    buttons[i] = rootView.findViewById(id);
                    if (buttons[i] == null) break;
                }
                // i reaches ids.length only when the loop ran to the end without a break, that is,
                // when all twelve buttons were found.
                if (i == ids.length) {
                    return new RelaysBinding((ScrollView) rootView, buttons2, buttons3, buttons);
                }
            }
        }
        // getResourceName returns the id in package:type/entry form for the message; the
        // ScrollView cast above runs only on success.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
