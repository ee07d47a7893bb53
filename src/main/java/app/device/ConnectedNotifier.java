package app.device;

import android.content.SharedPreferences;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.lifecycle.p0_2;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.internal.ads.ma_2;
import com.google.android.gms.internal.ads.n00;
import com.pelderex.vespadiag.ui.ActMain;

import java.util.ArrayList;

import app.ecu3.BaseFragment;
import app.ecu3.DtcRefreshCoroutine;
import app.ecu3.PagerFragmentAdapter;
import app.settings.AppState;
import app.util.AppHolder;

/**
 * Mode 1 records the new state and launches a mode 0 copy on the primary task scope to update the
 * UI.
 */
public final class ConnectedNotifier extends h9.e_2 implements o9.c_2 {
    // 0: updates the UI after a state change, 1: records a new connection state
    public final int mode;
    public final int state;
    public final DeviceLink connection;

    public ConnectedNotifier(int state, DeviceLink deviceLink, f9.e_2 continuation, int mode) {
        super(2, continuation);
        this.mode = mode;
        this.state = state;
        this.connection = deviceLink;
    }

    @Override
    public final f9.e_2 g(f9.e_2 continuation, Object obj) {
        // The copy keeps state, connection and mode; only the continuation changes.
        switch (this.mode) {
            case 0:
                return new ConnectedNotifier(this.state, this.connection, continuation, 0);
            default:
                return new ConnectedNotifier(this.state, this.connection, continuation, 1);
        }
    }

    @Override
    public final Object i(Object obj) {
        switch (this.mode) {
            case 0:
                c5.b_2.F(obj);
                // Reaching state 2 marks the app initialized once and persists that.
                if (this.state == 2 && !AppState.initialized) {
                    AppState.initialized = true;
                    AppState.persist();
                }
                // Mode 1 sets closed and this clears it, so several state changes before this runs
                // produce one UI update.
                if (this.connection.closed) {
                    this.connection.closed = false;
                    ActMain activity = this.connection.activity;
                    if (activity != null) {
                        activity.refreshPages();
                        n00 binding = activity.binding;
                        PagerFragmentAdapter pagerFragmentAdapter = (PagerFragmentAdapter) ((ViewPager2) (binding == null ? null : binding).E).getAdapter();
                        if (pagerFragmentAdapter != null) {
                            SparseArray fragments = pagerFragmentAdapter.fragmentsByPosition;
                            int size = fragments.size();
                            for (int index = 0; index < size; index++) {
                                fragments.keyAt(index);
                                ((BaseFragment) fragments.valueAt(index)).onReady();
                            }
                        }
                        // On a connection, data loading is marked and persisted once, then a toast
                        // is shown and a DTC refresh is launched.
                        if (activity.isConnected()) {
                            if (!AppState.dataLoaded) {
                                SharedPreferences prefs = AppState.preferences;
                                AppState.dataLoaded = true;
                                AppState.persist();
                            }
                            activity.connecting = false;
                            DeviceLink link = activity.deviceLink;
                            String deviceName = link != null ? link.ownerEndpoint.deviceName : "Device";
                            Toast.makeText(activity, deviceName.concat(" connected"), 0).show();
                            lc.s_2.k(p0_2.e(activity), null, new DtcRefreshCoroutine(activity, null), 3);
                        } else {
                            DeviceLink link = activity.deviceLink;
                            // Disconnects only when the link's recorded state is 0; a null link or
                            // any other state leaves it alone.
                            if (link != null && link.retryCount == 0) {
                                activity.disconnect();
                            }
                        }
                    }
                }
                return b9.r_2.a;

            default:
                c5.b_2.F(obj);
                // Repeating the current state does nothing and launches no UI update.
                if (this.state != this.connection.retryCount) {
                    this.connection.retryCount = this.state;
                    // Entering state 2 empties the receive buffer and zeroes its counters under
                    // its own monitor, then resets the ack tracker.
                    if (this.state == 2) {
                        ma_2 rxBuffer = this.connection.ownerEndpoint.rxBuffer;
                        synchronized (rxBuffer) {
                            ((ArrayList) rxBuffer.B).clear();
                            rxBuffer.z = 0L;
                            rxBuffer.A = 0L;
                        }
                        this.connection.ownerEndpoint.ackTracker.reset();
                    }
                    // Set closed before launching mode 0, which checks and clears it.
                    this.connection.closed = true;
                    qc.d_2 coroutineScope = AppHolder.primaryTask;
                    lc.s_2.k(coroutineScope == null ? null : coroutineScope, null, new ConnectedNotifier(this.state, this.connection, null, 0), 3);
                }
                return b9.r_2.a;
        }
    }

    @Override
    public final Object r(Object obj, Object obj1) {
        // Both modes run the body at once and return Unit.
        int mode = this.mode;
        lc.r_2 coroutineScope = (lc.r_2) obj;
        f9.e_2 continuation = (f9.e_2) obj1;
        switch (mode) {
            case 0:
                {
                    ConnectedNotifier notifier = (ConnectedNotifier) g(continuation, coroutineScope);
                    b9.r_2 unit = b9.r_2.a;
                    notifier.i(unit);
                    return unit;
                }
            default:
                {
                    ConnectedNotifier notifier = (ConnectedNotifier) g(continuation, coroutineScope);
                    b9.r_2 unit = b9.r_2.a;
                    notifier.i(unit);
                    return unit;
                }
        }
    }
}
