package pageradapter;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.internal.ads.uz1;

/** Re-checks which page fragment is resumed when the pager settles on a page. */
public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    private final uz1 enforcer;

    public PageChangeCallback(uz1 enforcer) {
        this.enforcer = enforcer;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        enforcer.b(false);
    }

    @Override
    public void onPageSelected(int position) {
        enforcer.b(false);
    }
}
