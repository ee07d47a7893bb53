package com.pelderex.vespadiag.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;
import com.pelderex.lib.widgets.MyTextView;
import com.pelderex.vespadiag.R;

/**
 * View binding for res/layout/actmain.xml, written by hand in the shape of a generated one.
 */
public final class ActmainBinding {
    private final ConstraintLayout rootView;
    public final FrameLayout adFrame;
    public final View behindStatusBar;
    public final SwitchMaterial connectInToolbar;
    /** Link statistics text (MainPollTask). */
    public final MyTextView info;
    public final ViewPager2 pager;
    public final TabLayout tabs;
    public final MaterialToolbar toolbar;

    private ActmainBinding(ConstraintLayout rootView, FrameLayout adFrame, View behindStatusBar,
            SwitchMaterial connectInToolbar, MyTextView info, ViewPager2 pager, TabLayout tabs,
            MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.adFrame = adFrame;
        this.behindStatusBar = behindStatusBar;
        this.connectInToolbar = connectInToolbar;
        this.info = info;
        this.pager = pager;
        this.tabs = tabs;
        this.toolbar = toolbar;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActmainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActmainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.actmain, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActmainBinding bind(View rootView) {
        int id = R.id.adFrame;
        FrameLayout adFrame = rootView.findViewById(id);
        if (adFrame != null) {
            id = R.id.behindStatusBar;
            View behindStatusBar = rootView.findViewById(id);
            if (behindStatusBar != null) {
                id = R.id.connectInToolbar;
                SwitchMaterial connectInToolbar = rootView.findViewById(id);
                if (connectInToolbar != null) {
                    id = R.id.info;
                    MyTextView info = rootView.findViewById(id);
                    if (info != null) {
                        id = R.id.pager;
                        ViewPager2 pager = rootView.findViewById(id);
                        if (pager != null) {
                            id = R.id.tabs;
                            TabLayout tabs = rootView.findViewById(id);
                            if (tabs != null) {
                                id = R.id.toolbar;
                                MaterialToolbar toolbar = rootView.findViewById(id);
                                if (toolbar != null) {
                                    return new ActmainBinding((ConstraintLayout) rootView, adFrame,
                                            behindStatusBar, connectInToolbar, info, pager, tabs, toolbar);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
