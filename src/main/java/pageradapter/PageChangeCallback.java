package pageradapter;

import androidx.viewpager2.widget.ViewPager2;


/** Re-checks which page fragment is resumed when the pager settles on a page. */
public final class PageChangeCallback extends ViewPager2.OnPageChangeCallback {
    private final FragmentMaxLifecycleEnforcer enforcer;

    public PageChangeCallback(FragmentMaxLifecycleEnforcer enforcer) {
        this.enforcer = enforcer;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        enforcer.updateFragmentMaxLifecycle(false);
    }

    @Override
    public void onPageSelected(int position) {
        enforcer.updateFragmentMaxLifecycle(false);
    }
}
