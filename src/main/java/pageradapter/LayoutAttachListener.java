package pageradapter;

import android.view.View;
import android.widget.FrameLayout;

import app.ecu.PagerFragmentAdapter;

/** Binds a page's fragment once its container, already attached to a window, is laid out in the pager. */
public final class LayoutAttachListener implements View.OnLayoutChangeListener {
    private final PagerFragmentAdapter adapter;
    private final FrameLayout container;
    private final FragmentHolder holder;

    public LayoutAttachListener(PagerFragmentAdapter adapter, FrameLayout container, FragmentHolder holder) {
        this.adapter = adapter;
        this.container = container;
        this.holder = holder;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (container.getParent() != null) {
            container.removeOnLayoutChangeListener(this);
            adapter.bindFragmentToHolder(holder);
        }
    }
}
