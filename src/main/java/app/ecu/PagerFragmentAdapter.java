/*
 * Feeds a ViewPager2 one fragment page per item, where each item is a Pair whose first element is
 * the page's fragment class and each item id equals its position. onBindViewHolder finds or
 * creates the page's fragment by reflection and links the item id to the view id of the holder's
 * FrameLayout. onViewAttachedToWindow then adds the fragment to the manager, tagged "f" plus the
 * id, or moves its view into that frame. removeFragment takes a page out again, keeping its state
 * for valid ids, and removeStaleFragments sweeps out pages that are no longer bound or valid.
 * onAttachedToRecyclerView must run before any fragment is added, since adding one calls the
 * enforcer it creates.
 */
package app.ecu;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.collection.ArraySet;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import kotlin.Pair;

import pageradapter.FragmentMaxLifecycleEnforcer;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class PagerFragmentAdapter extends RecyclerView.Adapter {
    /**
     * Item id to the fragment loaded for that item; removeFragment drops the entry once the
     * fragment has left the manager or was never added to it.
     */
    public final LongSparseArray fragmentsById = new LongSparseArray();
    /**
     * Item id to the SavedState taken when its fragment was removed; entries for ids past the end
     * of items are discarded.
     */
    public final LongSparseArray savedStates = new LongSparseArray();
    /**
     * Item id to the view id of the FrameLayout showing it; findItemIdByViewId enforces at most
     * one item per view id.
     */
    public final LongSparseArray boundIds = new LongSparseArray();
    /**
     * While true, removeStaleFragments removes only fragments with invalid ids and leaves
     * gcPending set.
     */
    public boolean isInGracePeriod = false;
    /**
     * Set when a removal had to be put off because the manager's state was saved;
     * removeStaleFragments does nothing while it is false.
     */
    public boolean gcPending = false;
    public final FragmentManager fragmentManager;
    /**
     * Position to fragment instance; removeFragment leaves these entries in place, so a page
     * rebinds to the same instance it had before.
     */
    public final SparseArray fragmentsByPosition;
    public final List items;
    public final Lifecycle lifecycle;
    /**
     * Made in onAttachedToRecyclerView and cleared on detach; bindFragmentToHolder calls it after
     * adding a fragment.
     */
    public FragmentMaxLifecycleEnforcer mediator;

    public PagerFragmentAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, List items) {
        this.fragmentManager = fragmentManager;
        this.lifecycle = lifecycle;
        // Stable ids can only be switched on before any observer registers; here the ids are the
        // positions.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        setHasStableIds(true);
        this.items = items;
        this.fragmentsByPosition = new SparseArray();
        // After a configuration change the manager restores the pages itself, tagged "f" plus the
        // item id (the position); they are taken back as the fragments of their items.
        for (Fragment restored : fragmentManager.getFragments()) {
            String tag = restored.getTag();
            if (restored instanceof BaseFragment && tag != null && tag.matches("f\\d+")) {
                // A tag such as "f3" gives position 3 and item id 3; other tags and fragments that
                // are not BaseFragment are skipped.
                this.fragmentsByPosition.put(Integer.parseInt(tag.substring(1)), restored);
                this.fragmentsById.put(Long.parseLong(tag.substring(1)), restored);
            }
        }
    }

    /**
     * Makes view the frame's only child: the frame may hold at most one, nothing changes if view
     * is already there, and otherwise the old child is cleared and view is taken from any other
     * parent first.
     */
    public static void attachToLayout(View view, FrameLayout frameLayout) {
        if (frameLayout.getChildCount() > 1) {
            throw new IllegalStateException("Design assumption violated.");
        }
        if (view.getParent() == frameLayout) {
            return;
        }
        if (frameLayout.getChildCount() > 0) {
            frameLayout.removeAllViews();
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frameLayout.addView(view);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final long getItemId(int position) {
        // The id is the position, so isValidItemId treats any id from 0 to size - 1 as live.
        return position;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Attaching again without a detach in between throws, since mediator is still set.
        if (!(this.mediator == null)) {
            throw new IllegalArgumentException();
        }
        // The enforcer's page callback, data observer and lifecycle hook are registered here and
        // unregistered in onDetachedFromRecyclerView.
        FragmentMaxLifecycleEnforcer enforcer = new FragmentMaxLifecycleEnforcer();
        enforcer.adapter = this;
        enforcer.primaryItemId = -1L;
        this.mediator = enforcer;
        ViewPager2 viewPager = FragmentMaxLifecycleEnforcer.inferViewPager(recyclerView);
        enforcer.viewPager = viewPager;
        pageradapter.PageChangeCallback pageCallback = (pageradapter.PageChangeCallback) (enforcer.pageChangeCallback = new pageradapter.PageChangeCallback(enforcer));
        viewPager.registerOnPageChangeCallback(pageCallback);
        pageradapter.DataObserver dataObserver = (pageradapter.DataObserver) (enforcer.dataObserver = new pageradapter.DataObserver(enforcer));
        registerAdapterDataObserver(dataObserver);
        hooks.LifecycleHook lifecycleHook = new hooks.LifecycleHook(5, enforcer);
        enforcer.lifecycleObserver = lifecycleHook;
        this.lifecycle.addObserver(lifecycleHook);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        try {
            pageradapter.FragmentHolder holder = (pageradapter.FragmentHolder) viewHolder;
            long itemId = holder.getItemId();
            int id = ((FrameLayout) holder.itemView).getId();
            // If this frame was still linked to another item, that item's fragment is removed and
            // the old link dropped before the new one is stored.
            Long itemIdByViewId = this.findItemIdByViewId(id);
            if (itemIdByViewId != null && itemIdByViewId.longValue() != itemId) {
                removeFragment(itemIdByViewId);
                this.boundIds.remove(itemIdByViewId);
            }
            this.boundIds.put(itemId, id);
            long key = position;
            // Only when no fragment is loaded for this id: reuse the one cached for the position,
            // or else build a new one.
            if (this.fragmentsById.indexOfKey(key) < 0) {
                BaseFragment fragment = (BaseFragment) this.fragmentsByPosition.get(position);
                if (fragment == null) {
                    // Create the page fragment through its no-argument constructor
                    Constructor<?>[] constructors = ((Class) ((Pair) this.items.get(position)).getFirst()).getConstructors();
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
                    // getConstructors lists public constructors only, so a page class needs a
                    // public no-argument one or binding fails here.
                    if (constructor == null) {
                        throw new NoSuchElementException("Array contains no element matching the predicate.");
                    }
                    // Reflection exceptions raised here are caught below and rethrown unchanged.
                    fragment = (BaseFragment) constructor.newInstance(null);
                    this.fragmentsByPosition.put(position, fragment);
                }
                LongSparseArray states = this.savedStates;
                Fragment.SavedState savedState = (Fragment.SavedState) states.get(key);
                // A cached fragment must have left its manager before it is added again.
                // State saved by removeFragment is handed back so the page comes back as it left.
                // Null starts the page fresh.
                fragment.setInitialSavedState(savedState);
                this.fragmentsById.put(key, fragment);
            }
            FrameLayout frameLayout = (FrameLayout) holder.itemView;
            // A frame already in the window gets a layout-change listener holding this adapter,
            // the frame and the holder; such a frame must have no parent at this point.
            if (frameLayout.isAttachedToWindow()) {
                if (!(frameLayout.getParent() == null)) {
                    throw new IllegalStateException("Design assumption violated.");
                }
                frameLayout.addOnLayoutChangeListener(new pageradapter.LayoutAttachListener(this, frameLayout, holder));
            }
            removeStaleFragments();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
        // Each page frame fills the pager and gets a fresh view id, which is the value boundIds
        // stores for it.
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.setId(View.generateViewId());
        frameLayout.setSaveEnabled(false);
        return new pageradapter.FragmentHolder(frameLayout);
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Undoes the three registrations from onAttachedToRecyclerView and clears mediator so a
        // later attach is allowed.
        FragmentMaxLifecycleEnforcer enforcer = this.mediator;
        ViewPager2 viewPager = FragmentMaxLifecycleEnforcer.inferViewPager(recyclerView);
        pageradapter.PageChangeCallback pageCallback = (pageradapter.PageChangeCallback) enforcer.pageChangeCallback;
        viewPager.unregisterOnPageChangeCallback(pageCallback);
        PagerFragmentAdapter pagerFragmentAdapter = enforcer.adapter;
        pagerFragmentAdapter.unregisterAdapterDataObserver((pageradapter.DataObserver) enforcer.dataObserver);
        pagerFragmentAdapter.lifecycle.removeObserver((hooks.LifecycleHook) enforcer.lifecycleObserver);
        enforcer.viewPager = null;
        this.mediator = null;
    }

    @Override
    public final boolean onFailedToRecycleView(RecyclerView.ViewHolder viewHolder) {
        pageradapter.FragmentHolder holder = (pageradapter.FragmentHolder) viewHolder;
        // Returning true tells RecyclerView to recycle the holder even though it could not recycle
        // it normally.
        return true;
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        // The frame is now in the window, so the fragment's view can be placed in it; a sweep for
        // stale fragments follows.
        this.bindFragmentToHolder((pageradapter.FragmentHolder) viewHolder);
        this.removeStaleFragments();
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // Unlinks the recycled frame: its item's fragment is removed, with its state kept if the
        // id is still valid.
        Long itemIdByViewId = this.findItemIdByViewId(((FrameLayout) ((pageradapter.FragmentHolder) viewHolder).itemView).getId());
        if (itemIdByViewId != null) {
            removeFragment(itemIdByViewId);
            this.boundIds.remove(itemIdByViewId);
        }
    }

    public final boolean isValidItemId(long itemId) {
        // With 3 items, ids 0, 1 and 2 are valid; an id of 3 left over after the list shrinks is
        // not.
        return itemId >= 0 && itemId < ((long) this.items.size());
    }

    public final void removeStaleFragments() {
        // Runs only after a deferred removal, and not while the manager's state is saved, because
        // every removal needs a transaction.
        if (!this.gcPending || this.fragmentManager.isStateSaved()) {
            return;
        }
        // A set, because an invalid id is unbound after the first pass and would be collected
        // again by the second.
        ArraySet toRemove = new ArraySet(0);
        LongSparseArray loaded = this.fragmentsById;
        int index = 0;
        while (true) {
            if (index >= loaded.size()) {
                break;
            }
            long key = loaded.keyAt(index);
            // Ids past the end of items are removed even during the grace period.
            if (!this.isValidItemId(key)) {
                toRemove.add(Long.valueOf(key));
                this.boundIds.remove(key);
            }
            index++;
        }
        // Outside the grace period the pending flag is cleared and every unbound fragment goes
        // too, unless its view still sits in a parent.
        if (!this.isInGracePeriod) {
            this.gcPending = false;
            for (int i = 0; i < loaded.size(); i++) {
                long key = loaded.keyAt(i);
                if (this.boundIds.indexOfKey(key) < 0) {
                    Fragment fragment = (Fragment) loaded.get(key);
                    if (fragment != null) {
                        View view = fragment.getView();
                        if (view != null) {
                            if (view.getParent() != null) {
                                continue;
                            }
                        }
                    }
                    toRemove.add(Long.valueOf(key));
                }
            }
        }
        // Removal waits until both scans are done, since removeFragment deletes from the map being
        // scanned.
        Iterator iterator = toRemove.iterator();
        while (iterator.hasNext()) {
            removeFragment(((Long) iterator.next()).longValue());
        }
    }

    /**
     * Matches the exact class, so a subclass does not count; positions are checked in the array's
     * key order, and null comes back if no page of that class was made.
     */
    public final <T> T findFragmentByClass(Class<T> cls) {
        SparseArray fragments = this.fragmentsByPosition;
        for (int i = 0; i < fragments.size(); i++) {
            fragments.keyAt(i);
            BaseFragment fragment = (BaseFragment) fragments.valueAt(i);
            if (fragment.getClass().equals(cls)) {
                return cls.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Linear scan of the links; null when the view id is unbound, and an error when two items
     * share it.
     */
    public final Long findItemIdByViewId(int viewId) {
        Long found;
        found = null;
        for (int i = 0; i < this.boundIds.size(); i++) {
            if (((Integer) this.boundIds.valueAt(i)).intValue() == viewId) {
                if (found != null) {
                    throw new IllegalStateException("Design assumption violated: a ViewHolder can only be bound to one item at a time.");
                }
                found = Long.valueOf(this.boundIds.keyAt(i));
            }
        }
        return found;
    }

    public final void bindFragmentToHolder(pageradapter.FragmentHolder holder) {
        // onBindViewHolder must have loaded a fragment for the holder's id first.
        Fragment fragment = (Fragment) this.fragmentsById.get(holder.getItemId());
        if (fragment == null) {
            throw new IllegalStateException("Design assumption violated.");
        }
        FrameLayout frameLayout = (FrameLayout) holder.itemView;
        View view = fragment.getView();
        if (!fragment.isAdded() && view != null) {
            throw new IllegalStateException("Design assumption violated.");
        }
        boolean added = fragment.isAdded();
        FragmentManager fragmentManager = this.fragmentManager;
        // Added but with no view yet: the callback is registered and placing the view waits until
        // it is created.
        if (added && view == null) {
            // Wait for the fragment's view to be created before attaching it
            pageradapter.ViewCreatedCallback callback = new pageradapter.ViewCreatedCallback(this, fragment, frameLayout);
            fragmentManager.registerFragmentLifecycleCallbacks(callback, false);
            return;
        }
        // The view exists here; an added view already in another frame is moved, and one already
        // in this frame is left alone.
        if (fragment.isAdded() && view.getParent() != null) {
            if (view.getParent() != frameLayout) {
                attachToLayout(view, frameLayout);
                return;
            }
            return;
        }
        if (fragment.isAdded()) {
            attachToLayout(view, frameLayout);
            return;
        }
        // Not added while the state is saved: the add waits on a lifecycle observer, or does not
        // happen if the manager is destroyed.
        if (fragmentManager.isStateSaved()) {
            if (!fragmentManager.isDestroyed()) {
                this.lifecycle.addObserver(new pageradapter.PostponedBindObserver(this, holder));
                return;
            }
            return;
        }
        // The callback goes in before commitNow so it sees the view created during the synchronous
        // commit.
        pageradapter.ViewCreatedCallback callback = new pageradapter.ViewCreatedCallback(this, fragment, frameLayout);
        fragmentManager.registerFragmentLifecycleCallbacks(callback, false);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The "f" plus id tag is the form the constructor parses when the manager restores pages.
        transaction.add(fragment, "f" + holder.getItemId());
        // Capped at STARTED here; the enforcer then updates the lifecycle limits.
        transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
        transaction.commitNow();
        this.mediator.updateFragmentMaxLifecycle(false);
    }

    public final void removeFragment(long itemId) {
        LongSparseArray loaded = this.fragmentsById;
        Fragment fragment = (Fragment) loaded.get(itemId);
        if (fragment == null) {
            return;
        }
        View view = fragment.getView();
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((FrameLayout) parent).removeAllViews();
            }
        }
        boolean isValidItemId = isValidItemId(itemId);
        LongSparseArray states = this.savedStates;
        // State for an id past the end of items is discarded.
        if (!isValidItemId) {
            states.remove(itemId);
        }
        // Never added: only the map entry goes.
        if (!fragment.isAdded()) {
            loaded.remove(itemId);
            return;
        }
        FragmentManager fragmentManager = this.fragmentManager;
        // No transaction may commit now, so the fragment stays loaded and gcPending asks a later
        // sweep to try again; its frame is already cleared.
        if (fragmentManager.isStateSaved()) {
            this.gcPending = true;
            return;
        }
        if (fragment.isAdded() && isValidItemId(itemId)) {
            // Saved before removal so onBindViewHolder can hand it to setInitialSavedState when
            // the page comes back.
            Fragment.SavedState savedState = fragmentManager.saveFragmentInstanceState(fragment);
            states.put(itemId, savedState);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        transaction.commitNow();
        loaded.remove(itemId);
    }

    /**
     * Throws any Throwable without wrapping it; T is inferred as an unchecked type, so callers
     * need no throws clause, and the return type only lets them write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
