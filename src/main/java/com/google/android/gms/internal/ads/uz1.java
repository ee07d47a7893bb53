package com.google.android.gms.internal.ads;

import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.ecu3.PagerFragmentAdapter;

/**
 * The pager adapter's max-lifecycle enforcer: only the fragment of the current page may be
 * RESUMED, the other added pages are capped at STARTED. The page-change callback, the data
 * observer and the lifecycle hook the adapter registers all call {@link #b}.
 */
public final class uz1 {
    /** Item id of the page last made primary, -1 for none yet. */
    public long a;
    public ViewPager2.OnPageChangeCallback b;
    public RecyclerView.AdapterDataObserver c;
    public Object d;
    public ViewPager2 e;
    public PagerFragmentAdapter f;

    /** The ViewPager2 that holds the adapter's RecyclerView. */
    public static ViewPager2 a(RecyclerView recyclerView) {
        ViewParent parent = recyclerView.getParent();
        if (parent instanceof ViewPager2) {
            return (ViewPager2) parent;
        }
        throw new IllegalStateException("Expected ViewPager2 instance. Got: " + parent);
    }

    /**
     * Resumes the current page's fragment and caps the others at STARTED, once the pager is idle;
     * [dataSetChanged] forces it even when the current page has not changed.
     */
    public void b(boolean dataSetChanged) {
        PagerFragmentAdapter adapter = f;
        if (adapter.fragmentManager.isStateSaved() || e == null || e.getScrollState() != ViewPager2.SCROLL_STATE_IDLE) {
            return;
        }
        if (adapter.fragmentsById.isEmpty() || adapter.getItemCount() == 0) {
            return;
        }
        int currentItem = e.getCurrentItem();
        if (currentItem >= adapter.getItemCount()) {
            return;
        }
        long currentItemId = adapter.getItemId(currentItem);
        if (currentItemId == a && !dataSetChanged) {
            return;
        }
        Fragment current = (Fragment) adapter.fragmentsById.get(currentItemId);
        if (current == null || !current.isAdded()) {
            return;
        }
        a = currentItemId;
        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
        Fragment toResume = null;
        for (int i = 0; i < adapter.fragmentsById.size(); i++) {
            long itemId = adapter.fragmentsById.keyAt(i);
            Fragment fragment = (Fragment) adapter.fragmentsById.valueAt(i);
            if (!fragment.isAdded()) {
                continue;
            }
            if (itemId != a) {
                transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
            } else {
                toResume = fragment;
            }
            fragment.setMenuVisibility(itemId == a);
        }
        if (toResume != null) {
            transaction.setMaxLifecycle(toResume, Lifecycle.State.RESUMED);
        }
        if (!transaction.isEmpty()) {
            transaction.commitNow();
        }
    }
}
