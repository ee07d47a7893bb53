package pageradapter;

import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.ecu.PagerFragmentAdapter;

/**
 * The pager adapter's max-lifecycle enforcer: only the fragment of the current page may be
 * RESUMED, the other added pages are capped at STARTED. The page-change callback, the data
 * observer and the lifecycle hook the adapter registers all call {@link #updateFragmentMaxLifecycle}.
 */
public final class FragmentMaxLifecycleEnforcer {
    /** Item id of the page last made primary, -1 for none yet. */
    public long primaryItemId;
    public ViewPager2.OnPageChangeCallback pageChangeCallback;
    public RecyclerView.AdapterDataObserver dataObserver;
    public Object lifecycleObserver;
    public ViewPager2 viewPager;
    public PagerFragmentAdapter adapter;

    /** The ViewPager2 that holds the adapter's RecyclerView. */
    public static ViewPager2 inferViewPager(RecyclerView recyclerView) {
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
    public void updateFragmentMaxLifecycle(boolean dataSetChanged) {
        PagerFragmentAdapter adapter = this.adapter;
        if (adapter.fragmentManager.isStateSaved() || viewPager == null || viewPager.getScrollState() != ViewPager2.SCROLL_STATE_IDLE) {
            return;
        }
        if (adapter.fragmentsById.isEmpty() || adapter.getItemCount() == 0) {
            return;
        }
        int currentItem = viewPager.getCurrentItem();
        if (currentItem >= adapter.getItemCount()) {
            return;
        }
        long currentItemId = adapter.getItemId(currentItem);
        if (currentItemId == primaryItemId && !dataSetChanged) {
            return;
        }
        Fragment current = (Fragment) adapter.fragmentsById.get(currentItemId);
        if (current == null || !current.isAdded()) {
            return;
        }
        primaryItemId = currentItemId;
        FragmentTransaction transaction = adapter.fragmentManager.beginTransaction();
        Fragment toResume = null;
        for (int i = 0; i < adapter.fragmentsById.size(); i++) {
            long itemId = adapter.fragmentsById.keyAt(i);
            Fragment fragment = (Fragment) adapter.fragmentsById.valueAt(i);
            if (!fragment.isAdded()) {
                continue;
            }
            if (itemId != primaryItemId) {
                transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
            } else {
                toResume = fragment;
            }
            fragment.setMenuVisibility(itemId == primaryItemId);
        }
        if (toResume != null) {
            transaction.setMaxLifecycle(toResume, Lifecycle.State.RESUMED);
        }
        if (!transaction.isEmpty()) {
            transaction.commitNow();
        }
    }
}
