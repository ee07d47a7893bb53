package hooks;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import pageradapter.FragmentMaxLifecycleEnforcer;


/**
 * A lifecycle observer the app registers by kind; kind 5 (the only one used) is the pager adapter's:
 * each lifecycle event re-checks which page fragment is resumed.
 */
public final class LifecycleHook implements LifecycleEventObserver {
    public final int kind;
    public final Object target;

    public LifecycleHook(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        ((FragmentMaxLifecycleEnforcer) target).updateFragmentMaxLifecycle(false);
    }
}
