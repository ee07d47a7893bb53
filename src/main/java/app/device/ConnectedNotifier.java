/*
 * Propagates a DeviceLink state change to the UI through two chained coroutine bodies, chosen by
 * mode. A mode-1 instance compares its state with the link's and stores it. On state 2 it resets
 * the owner's stats. It then sets stateChanged and launches a mode-0 instance on
 * AppHolder.primaryTask. The mode-0 instance consumes that flag: it refreshes the activity menu
 * and calls onReady on each pager fragment. It then either reports the open link and starts a DTC
 * refresh, or disconnects a link whose state is 0. Both branches that set canableInitSuccess
 * persist it through AppState.save.
 */
package app.device;

import android.util.SparseArray;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwnerKt;

import com.pelderex.vespadiag.ui.ActMain;


import app.ecu.BaseFragment;
import app.ecu.DtcRefreshCoroutineKt;
import app.ecu.PagerFragmentAdapter;
import app.prefs.AppState;
import app.util.AppHolder;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ConnectedNotifier extends SuspendLambda implements Function2<Object, Object, Object> {
    // 0: updates the UI after a state change, 1: records a new connection state
    public final int mode;
    public final int state;
    public final DeviceLink connection;

    /**
     * The superclass arity of 2 matches Function2; mode picks the branch in create, invokeSuspend
     * and invoke.
     */
    public ConnectedNotifier(int state, DeviceLink link, Continuation continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.state = state;
        this.connection = link;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Copies state and link into a fresh instance; 0 keeps mode 0 and any other mode becomes
        // 1, e.g. mode 7 yields a mode-1 copy.
        switch (this.mode) {
            case 0:
                return new ConnectedNotifier(this.state, this.connection, continuation, 0);
            default:
                return new ConnectedNotifier(this.state, this.connection, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.mode) {
            case 0:
                ResultKt.throwOnFailure(result);
                // On state 2 the flag is saved even when no UI update is pending, so it persists
                // without an activity.
                if (this.state == 2 && !AppState.canableInitSuccess) {
                    AppState.canableInitSuccess = true;
                    AppState.save();
                }
                // Mode 1 sets stateChanged and this clears it, so several state changes before this runs
                // produce one UI update.
                if (this.connection.stateChanged) {
                    this.connection.stateChanged = false;
                    ActMain activity = this.connection.activity;
                    if (activity != null) {
                        activity.updateMenuState();
                        // The adapter can be null, in which case no fragment is told.
                        PagerFragmentAdapter pagerFragmentAdapter = (PagerFragmentAdapter) activity.binding.pager.getAdapter();
                        if (pagerFragmentAdapter != null) {
                            SparseArray fragments = pagerFragmentAdapter.fragmentsByPosition;
                            int size = fragments.size();
                            for (int index = 0; index < size; index++) {
                                fragments.keyAt(index);
                                ((BaseFragment) fragments.valueAt(index)).onReady();
                            }
                        }
                        // isLinkOpen, not this notifier's state, decides the branch, so the UI
                        // follows the activity's view of the link when this runs.
                        if (activity.isLinkOpen()) {
                            if (!AppState.canableInitSuccess) {
                                AppState.canableInitSuccess = true;
                                AppState.save();
                            }
                            activity.setConnecting(false);
                            DeviceLink link = activity.getLink();
                            // Falls back to the text Device when the activity holds no link,
                            // giving "Device connected".
                            String deviceName = link != null ? link.owner.name : "Device";
                            Toast.makeText(activity, deviceName.concat(" connected"), Toast.LENGTH_SHORT).show();
                            // The DTC refresh runs in the activity's lifecycle scope, so it is
                            // cancelled when that lifecycle is destroyed.
                            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                    (scope, continuation) -> DtcRefreshCoroutineKt.refreshDtcs(activity, continuation));
                        } else {
                            DeviceLink link = activity.getLink();
                            // Only a link that is still present and in state 0 is disconnected;
                            // any other state leaves it alone.
                            if (link != null && link.state == 0) {
                                activity.disconnect();
                            }
                        }
                    }
                }
                return Unit.INSTANCE;

            default:
                ResultKt.throwOnFailure(result);
                // A repeated value leaves the link untouched: no stats reset, no flag and no UI
                // launch.
                if (this.state != this.connection.state) {
                    this.connection.state = this.state;
                    // Entering state 2 resets errorStats, then rxStats.
                    if (this.state == 2) {
                        this.connection.owner.errorStats.reset();
                        this.connection.owner.rxStats.reset();
                    }
                    // Set stateChanged before launching mode 0, which checks and clears it.
                    this.connection.stateChanged = true;
                    BuildersKt.launch(AppHolder.primaryTask, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ConnectedNotifier(this.state, this.connection, null, 0));
                }
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Both modes take the same path: a fresh copy from create runs invokeSuspend at once with
        // Unit, and Unit is returned.
        int mode = this.mode;
        Continuation continuation = (Continuation) completion;
        switch (mode) {
            case 0:
                {
                    ConnectedNotifier notifier = (ConnectedNotifier) create(scope, continuation);
                    Unit unit = Unit.INSTANCE;
                    notifier.invokeSuspend(unit);
                    return unit;
                }
            default:
                {
                    ConnectedNotifier notifier = (ConnectedNotifier) create(scope, continuation);
                    Unit unit = Unit.INSTANCE;
                    notifier.invokeSuspend(unit);
                    return unit;
                }
        }
    }
}
