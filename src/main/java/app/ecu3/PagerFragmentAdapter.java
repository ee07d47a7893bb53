package app.ecu3;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import kotlin.Pair;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Hosts one fragment per ViewPager2 page. Item ids equal positions. Fragments are created once per
 * position and kept in fragmentsByPosition, so pages can be found by class.
 */
public final class PagerFragmentAdapter extends FragmentStateAdapter {
    public final SparseArray fragmentsByPosition;
    public final List items;

    public PagerFragmentAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List list) {
        super(fragmentManager, lifecycle);
        this.items = list;
        this.fragmentsByPosition = new SparseArray();
        // After a configuration change the manager restores the pages itself, tagged "f" plus the
        // item id (the position), and createFragment is not called for them.
        for (Fragment restored : fragmentManager.getFragments()) {
            String tag = restored.getTag();
            if (restored instanceof BaseFragment && tag != null && tag.matches("f\\d+")) {
                this.fragmentsByPosition.put(Integer.parseInt(tag.substring(1)), restored);
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final long getItemId(int position) {
        // The position doubles as the stable id. The default containsItem relies on this to treat ids
        // at or past the item count as removed items.
        return position;
    }

    @Override
    public final Fragment createFragment(int position) {
        try {
            // Fragments are cached per position and reused when the page is bound again after
            // removal.
            BaseFragment fragment = (BaseFragment) this.fragmentsByPosition.get(position);
            if (fragment == null) {
                // Create the page fragment through its no-argument constructor
                Constructor<?>[] constructors = ((Class) ((Pair) this.items.get(position)).getFirst()).getConstructors();
                // getConstructors returns only public constructors. The page class needs a
                // public no-argument one, or a NoSuchElementException is thrown.
                int length = constructors.length;
                Constructor constructor = null;
                int index = 0;
                while (true) {
                    if (index >= length) {
                        break;
                    }
                    Constructor<?> candidate = constructors[index];
                    if (candidate.getParameterTypes().length == 0) {
                        constructor = candidate;
                        break;
                    }
                    index++;
                }
                if (constructor == null) {
                    throw new NoSuchElementException("Array contains no element matching the predicate.");
                }
                // A null varargs array counts as zero arguments.
                fragment = (BaseFragment) constructor.newInstance(null);
                this.fragmentsByPosition.put(position, fragment);
            }
            return fragment;
        } catch (Throwable thrown) {
            // Reflection can throw checked exceptions. They are passed on unchanged, not wrapped.
            throw rethrow(thrown);
        }
    }

    public final <T> T findFragmentByClass(Class<T> cls) {
        SparseArray sparseArray = this.fragmentsByPosition;
        // SparseArray keeps keys ascending, so the lowest matching position wins. Returns null
        // when no class matches.
        for (int i = 0; i < sparseArray.size(); i++) {
            sparseArray.keyAt(i);
            BaseFragment fragment = (BaseFragment) sparseArray.valueAt(i);
            if (fragment.getClass().equals(cls)) {
                return cls.cast(fragment);
            }
        }
        return null;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
