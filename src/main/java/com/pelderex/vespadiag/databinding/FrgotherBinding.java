/*
 * A plain holder for the other-functions tab's views: the asr1 and asr2 on, off and status views,
 * the buttons2 card, and the ecuInfo, resetAdaptive, tftDTCread, tftDTCclear, tftVer, tps and
 * writeVin buttons. Unlike the inflating bindings, it does no lookups and has no inflate or bind,
 * so whoever builds it resolves every view first.
 */
package com.pelderex.vespadiag.databinding;

import android.widget.ScrollView;

import com.google.android.material.card.MaterialCardView;
import com.pelderex.lib.widgets.MyMaterialButton;
import com.pelderex.lib.widgets.MyTextView;

/**
 * View binding for res/layout/frgother.xml. OtherFragment.onCreateView looks the views up itself
 * (ViewBindings.findChildViewById) and builds this holder from them.
 */
public final class FrgotherBinding {
    private final ScrollView rootView;
    public final MyMaterialButton asr1off;
    public final MyMaterialButton asr1on;
    public final MyTextView asr1status;
    public final MyMaterialButton asr2off;
    public final MyMaterialButton asr2on;
    public final MyTextView asr2status;
    public final MaterialCardView buttons2;
    public final MyMaterialButton ecuInfo;
    public final MyMaterialButton resetAdaptive;
    public final MyMaterialButton tftDTCclear;
    public final MyMaterialButton tftDTCread;
    public final MyMaterialButton tftVer;
    public final MyMaterialButton tps;
    public final MyMaterialButton writeVin;

    /**
     * Each argument is stored unchanged in the field of the same name, with no null checks. Many
     * parameters share the MyMaterialButton type, so arguments passed in the wrong order still
     * compile and put views in the wrong fields.
     */
    public FrgotherBinding(ScrollView rootView, MyMaterialButton asr1off, MyMaterialButton asr1on,
            MyTextView asr1status, MyMaterialButton asr2off, MyMaterialButton asr2on, MyTextView asr2status,
            MaterialCardView buttons2, MyMaterialButton ecuInfo, MyMaterialButton resetAdaptive,
            MyMaterialButton tftDTCclear, MyMaterialButton tftDTCread, MyMaterialButton tftVer,
            MyMaterialButton tps, MyMaterialButton writeVin) {
        this.rootView = rootView;
        this.asr1off = asr1off;
        this.asr1on = asr1on;
        this.asr1status = asr1status;
        this.asr2off = asr2off;
        this.asr2on = asr2on;
        this.asr2status = asr2status;
        this.buttons2 = buttons2;
        this.ecuInfo = ecuInfo;
        this.resetAdaptive = resetAdaptive;
        this.tftDTCclear = tftDTCclear;
        this.tftDTCread = tftDTCread;
        this.tftVer = tftVer;
        this.tps = tps;
        this.writeVin = writeVin;
    }

    public ScrollView getRoot() {
        return rootView;
    }
}
