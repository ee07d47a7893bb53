package pageradapter;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/** A pager page's holder: an empty FrameLayout that the page fragment's view is moved into. */
public final class FragmentHolder extends RecyclerView.ViewHolder {
    public FragmentHolder(FrameLayout container) {
        super(container);
    }
}
