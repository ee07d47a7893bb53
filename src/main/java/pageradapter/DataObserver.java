/*
 * Funnels every kind of adapter change into one forced recheck by the shared enforcer; positions,
 * counts and payloads are ignored.
 */
package pageradapter;

import androidx.recyclerview.widget.RecyclerView;


/** Re-checks which page fragment is resumed whenever the adapter's items change. */
public final class DataObserver extends RecyclerView.AdapterDataObserver {
    private final FragmentMaxLifecycleEnforcer enforcer;

    public DataObserver(FragmentMaxLifecycleEnforcer enforcer) {
        this.enforcer = enforcer;
    }

    @Override
    public void onChanged() {
        // Passing true skips the enforcer's early return for an unchanged primary item id, so
        // lifecycle caps and menu visibility are applied again after items change, move, appear or
        // go.
        enforcer.updateFragmentMaxLifecycle(true);
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        onChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
    }
}
