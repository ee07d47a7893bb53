/*
 * Registered with a fragment manager for one page fragment, it waits for that fragment's view and
 * hands it to the adapter together with the page container.
 */
package pageradapter;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ecu.PagerFragmentAdapter;

/** Moves a page fragment's view into its container as soon as the view is created, then unregisters. */
public final class ViewCreatedCallback extends FragmentManager.FragmentLifecycleCallbacks {
    private final PagerFragmentAdapter adapter;
    private final Fragment fragment;
    private final FrameLayout container;

    public ViewCreatedCallback(PagerFragmentAdapter adapter, Fragment fragment, FrameLayout container) {
        this.adapter = adapter;
        this.fragment = fragment;
        this.container = container;
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        // The identity check ignores views created by other fragments of the same manager and
        // keeps the callback registered for them; unregistering first makes it act only once.
        if (f == fragment) {
            fm.unregisterFragmentLifecycleCallbacks(this);
            PagerFragmentAdapter.attachToLayout(v, container);
        }
    }
}
