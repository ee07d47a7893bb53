package pageradapter;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.ecu.PagerFragmentAdapter;

/**
 * A page's postponed bind: the fragment could not be added while the manager's state was saved,
 * so it is bound at the first lifecycle event after that, if its container is still attached.
 */
public final class PostponedBindObserver implements LifecycleEventObserver {
    private final PagerFragmentAdapter adapter;
    private final FragmentHolder holder;

    public PostponedBindObserver(PagerFragmentAdapter adapter, FragmentHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (adapter.fragmentManager.isStateSaved()) {
            return;
        }
        source.getLifecycle().removeObserver(this);
        if (holder.itemView.isAttachedToWindow()) {
            adapter.bindFragmentToHolder(holder);
        }
    }
}
