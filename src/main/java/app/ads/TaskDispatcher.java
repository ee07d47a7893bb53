/*
 * Runs one of many unrelated deferred actions on one stored target, with an integer kind choosing
 * the branch in run(). Callers build an instance with a kind and a matching target and pass it to
 * something that calls run() later, such as a main-thread handler post; kind 0 is the one
 * OutdatedServicesCallback posts. Each branch casts target to the type it expects, so keeping kind
 * and target type matched is the caller's job. Three longer branches sit in private helpers, and
 * the edge-scroll branch reposts this same instance to run again on each animation frame.
 */
package app.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.LiveData;

import com.google.android.gms.internal.ads.aw;
import com.google.android.gms.internal.ads.di;
import com.google.android.gms.internal.ads.gq;
import com.google.android.gms.internal.ads.jm;
import com.google.android.gms.internal.ads.z5_2;
import com.google.android.gms.internal.measurement.w8_2;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.perf.metrics.AppStartTrace;

import actionbar.ToolbarMenuHost;
import adcontent.AdContent;
import adutil.AdLog;
import app.ecu.PagerFragmentAdapter;
import app.scheduler.AppLogger;
import app.scheduler.AppService;
import app.scheduler.BackgroundEvent;
import app.scheduler.BootTask;
import app.scheduler.ConfigStore;
import app.scheduler.EventLogger;
import app.scheduler.LongPref;
import app.scheduler.ReceiverTask;
import app.scheduler.RetryTask;
import app.scheduler.SchedulerCore;
import app.scheduler.SchedulerFlags;
import app.scheduler.SchedulerListener;
import app.scheduler.SessionTask;
import app.scheduler.SettingsStore;
import app.scheduler.TaskSettings;
import app.scheduler.UploadController;
import app.scheduler.UploadStats;
import app.scheduler.UploadTask;
import appset.GraphHolder;
import checks.Checks;
import configerror.ConfigServerException;
import controllers.ControllerHolder;
import drawable.StateDrawable;
import events.Dispatcher;
import fragment.DismissHolder;
import fragment.FragmentManager;
import fragment.HostedFragment;
import menu.MenuModel;
import overlay.ActivityHolder;
import overlay.OverlayController;
import remoteconfig.BackoffMetadata;
import remoteconfig.MetadataStore;
import remoteconfig.RealtimeConfigClient;
import results.ResultDispatcher;
import scroll.EdgeScroller;
import scroll.ScrollState;
import services.BillingResult;
import services.BillingResults;
import services.BillingSession;
import services.EventReporter;
import services.UploadHolder;
import tasks.QueueListener;
import tasks.UploadQueue;
import viewcompat.ViewHelpers;
import widget.DropdownView;
import worker.Worker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Date;
import java.util.WeakHashMap;

/** Runnable that performs one of several posted actions, chosen by {@code kind}, on {@code target}. */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case, negative ones included, falls
     * to the default Dispatcher branch.
     */
    public final int kind;
    /**
     * Cast to a different type in each branch, so a target that does not fit its kind fails with
     * ClassCastException when run() executes.
     */
    public final Object target;

    /**
     * Always builds kind 19, which runs the upload on the holder's controller.
     */
    public TaskDispatcher(UploadHolder task, boolean enabled) {
        this.kind = 19;
        this.target = task;
    }

    public TaskDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public TaskDispatcher(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Starts a content fetch for the AdContent target unless the target is disabled, its content
     * is already loaded and fresh, or the jm.b flag reads false.
     */
    private final void startContentFetch() {
        AdContent adContent = (AdContent) this.target;
        // By operator precedence the check is !enabled || ((loaded && fresh) || !flag), so a
        // disabled target returns whatever its content state.
        if (!adContent.enabled || (adContent.contentLoaded() && adContent.contentFresh() || !(Boolean) jm.b.v())) {
            return;
        }
        // The fetcher is created and started while holding adContent.lock, so two racing tasks
        // cannot each create their own fetcher.
        synchronized (adContent.lock) {
            // Without a main looper nothing is fetched and the method simply falls out of the
            // lock.
            if (Looper.getMainLooper() != null) {
                if (adContent.fetcher == null) {
                    adContent.fetcher = new di();
                }
                adContent.fetcher.a();
                AdLog.info("start fetching content...");
                return;
            }
        }
    }

    /**
     * Opens one real-time connection for the config client and decides afterwards whether to retry
     * after backoff or to report a fatal error.
     */
    private final void beginRealtimeStream() {
        RealtimeConfigClient client = (RealtimeConfigClient) this.target;
        if (!client.canConnect()) {
            return;
        }
        BackoffMetadata backoff = client.metadata.getBackoffMetadata();
        // While the stored backoff end is still in the future no connection is tried; a retry is
        // scheduled for when the backoff ends.
        if (new Date(System.currentTimeMillis()).before(backoff.backoffEnd)) {
            client.retryWhenBackoffEnds();
            return;
        }
        // Marked running before connecting and cleared in the finally block, so the flag drops
        // again on every exit path, exceptions included.
        client.setConnectionRunning(true);
        // Stays null when opening the connection or reading the status throws, which the finally
        // block treats as a retryable failure.
        Integer responseCode = null;
        HttpURLConnection connection = null;
        try {
            connection = client.openConnection();
            responseCode = connection.getResponseCode();
            // Only a 200 resets the retry budget to 8 and clears the stored backoff before
            // listening for updates on the open connection.
            if (responseCode == 200) {
                synchronized (client) {
                    client.retriesRemaining = 8;
                }
                client.metadata.setBackoff(0, MetadataStore.NO_BACKOFF_TIME);
                client.startAutoFetch(connection).listen();
            }
        } catch (IOException exception) {
            // IOException is logged and swallowed so the finally block can decide what to do;
            // other exceptions still pass through after finally runs.
            Log.d("FirebaseRemoteConfig",
                    "Exception connecting to real-time RC backend. Retrying the connection...", exception);
        } finally {
            RealtimeConfigClient.closeConnection(connection);
            client.setConnectionRunning(false);
            // A missing response code counts as a retryable failure.
            boolean retryable = responseCode == null || RealtimeConfigClient.isRetryable(responseCode);
            // A retryable outcome pushes the backoff forward from the current time before the
            // retry is scheduled below.
            if (retryable) {
                client.updateBackoff(new Date(System.currentTimeMillis()));
            }
            // When responseCode is null, retryable is true and the short-circuit skips the
            // responseCode != 200 test, so the null Integer is never unboxed.
            if (!retryable && responseCode != 200) {
                String message = String.format("Unable to connect to the server. Try again in a few minutes. HTTP status code: %d",
                        responseCode);
                // For 403 the formatted status text is replaced by the message read from the
                // connection's error stream.
                if (responseCode == 403) {
                    message = RealtimeConfigClient.readErrorMessage(connection.getErrorStream());
                }
                client.notifyError(new ConfigServerException(message, responseCode, 0));
            } else {
                // Reached for any retryable outcome and also after a 200 whose stream has ended,
                // so the client always tries to reconnect unless a fatal error was reported.
                client.retryWhenBackoffEnds();
            }
        }
    }

    /**
     * Calls the queue listener's onFlush while holding queue.lock, so the call never overlaps
     * other code that holds the same lock.
     */
    private final void notifyQueueListener() {
        UploadQueue queue = (UploadQueue) this.target;
        synchronized (queue.lock) {
            ((QueueListener) queue.listener).onFlush();
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Failure code 1 goes to the listener's state; a RemoteException is logged rather than
            // rethrown, and a null state makes this a no-op.
            case 0: {
                StoreState state = ((OutdatedServicesCallback) this.target).listener.state;
                if (state != null) {
                    try {
                        state.onFailure(1);
                        return;
                    } catch (RemoteException exception) {
                        AdLog.error("Could not notify onAdFailedToLoad event.", exception);
                        return;
                    }
                }
                return;
            }
            // Same failure report as kind 0, but the state comes directly from a StateHolder
            // target.
            case 1: {
                StoreState state2 = ((StateHolder) this.target).state;
                if (state2 != null) {
                    try {
                        state2.onFailure(1);
                        return;
                    } catch (RemoteException exception2) {
                        AdLog.error("Could not notify onAdFailedToLoad event.", exception2);
                        return;
                    }
                }
                return;
            }
            // Passes an empty list to the callback, and if the remote call throws, the error is
            // logged as an onComplete failure.
            case 2: {
                gq content = ((CallbackHolder) this.target).callback;
                if (content != null) {
                    try {
                        content.Y2(Collections.emptyList());
                        return;
                    } catch (RemoteException exception3) {
                        AdLog.error("Could not notify onComplete event.", exception3);
                        return;
                    }
                }
                return;
            }
            // The null check applies to the target itself, so a null target is accepted for this
            // kind only.
            case 3: {
                aw awVar = (aw) this.target;
                if (awVar != null) {
                    try {
                        awVar.s(1);
                        return;
                    } catch (RemoteException exception4) {
                        AdLog.errorWithId("#007 Could not call remote method.", exception4);
                        return;
                    }
                }
                return;
            }
            // The pending value is read and replaced by LiveData.k while holding liveData.a, and
            // only then handed to liveData.f outside the lock.
            case 4: {
                LiveData liveData = (LiveData) this.target;
                Object pending;
                synchronized (liveData.a) {
                    pending = liveData.f;
                    liveData.f = LiveData.k;
                }
                liveData.f(pending);
                return;
            }
            // Sets Q only when H is still null when this runs; otherwise nothing changes.
            case 5: {
                AppStartTrace trace = (AppStartTrace) this.target;
                if (trace.H == null) {
                    trace.Q = true;
                }
                return;
            }
            // The finishing flag is read when the task runs, not when it was posted, so clearing
            // it in between stops the finish.
            case 6: {
                ActivityHolder holderParent = (ActivityHolder) this.target;
                if (holderParent.finishing) {
                    holderParent.activity.finish();
                    return;
                }
                return;
            }
            case 7:
                ((OverlayController) this.target).finishOverlay();
                return;
            // Runs the worker's job on whatever thread calls run().
            case 8: {
                Worker owner = (Worker) this.target;
                Thread.currentThread();
                owner.runWork();
                return;
            }
            case 9:
                startContentFetch();
                return;
            case 10: {
                EventReporter reporter = (EventReporter) this.target;
                BillingResult result = BillingResults.RESULT;
                // Reports an error with codes 24 and 9 and the shared result before delivering
                // that same result.
                reporter.reportError(24, 9, result);
                com.google.android.gms.internal.play_billing.p_2 billingDefault = com.google.android.gms.internal.play_billing.r_2.A;
                ResultDispatcher.deliver(result, com.google.android.gms.internal.play_billing.w_2.D);
                return;
            }
            // Resets the reporter status to 0, reports code 24 with the shared result, then
            // finishes the session with that result.
            case 11: {
                BillingSession session = (BillingSession) this.target;
                EventReporter reporter = session.reporter;
                reporter.setStatus(0);
                BillingResult result = BillingResults.RESULT;
                reporter.report(24, result);
                session.finish(result);
                return;
            }
            case 12: {
                DismissHolder dismissHolder = (DismissHolder) this.target;
                dismissHolder.listener.onDismiss(dismissHolder.dialog);
                return;
            }
            case 13: {
                HostedFragment fragment = (HostedFragment) this.target;
                // The animation state is only brought up to date when one already exists; a null
                // state is left as is.
                if (fragment.animationState != null) {
                    fragment.ensureAnimationState();
                }
                return;
            }
            // Runs the fragment manager's pending actions, passing true.
            case 14:
                ((FragmentManager) this.target).execPendingActions(true);
                return;
            case 15: {
                Context context = (Context) ((GraphHolder) this.target).context;
                // A stored value of -1 means no last-used time was ever recorded, and it also acts
                // as the default when the key is absent.
                long lastUsed = GraphHolder.getPrefs(context).getLong("app_set_id_last_used_time", -1L);
                // Expiry is the last-used time plus a fixed span in milliseconds; for lastUsed
                // 1000 the ID expires after 1000 + 33696000000, while -1 stays -1 and never
                // expires.
                long expirationTime = lastUsed != -1 ? lastUsed + 33696000000L : -1L;
                if (expirationTime != -1 && System.currentTimeMillis() > expirationTime) {
                    // Removes the ID and the last-used time with two separate commits, so one can
                    // fail while the other succeeds; each failure is logged, not retried.
                    if (!GraphHolder.getPrefs(context).edit().remove("app_set_id").commit()) {
                        String packageName = context.getPackageName();
                        Log.e("AppSet", new StringBuilder(String.valueOf(packageName).length() + 57).append("Failed to clear app set ID generated for App ").append(packageName).toString());
                    }
                    // This removal goes through the "app_set_id_storage" preferences directly
                    // instead of GraphHolder.getPrefs.
                    if (!context.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit()) {
                        String packageName = context.getPackageName();
                        Log.e("AppSet", new StringBuilder(String.valueOf(packageName).length() + 64).append("Failed to clear app set ID last used time for App ").append(packageName).toString());
                    }
                }
                return;
            }
            // Rebuilds the toolbar's menu from the window callback, keeping item updates on hold
            // while the menu is rebuilt.
            case 16: {
                ToolbarMenuHost menuHost = (ToolbarMenuHost) this.target;
                Window.Callback windowCallback = menuHost.windowCallback;
                Menu menu = menuHost.getMenu();
                MenuModel menuModel;
                // Only a MenuModel can hold back item updates; any other Menu is rebuilt without a
                // pause.
                if (menu instanceof MenuModel) {
                    menuModel = (MenuModel) menu;
                } else {
                    menuModel = null;
                }
                if (menuModel != null) {
                    menuModel.stopItemUpdates();
                }
                try {
                    menu.clear();
                    // If the callback declines either creating or preparing panel 0, the menu is
                    // cleared again so no half-built menu stays visible.
                    if (!windowCallback.onCreatePanelMenu(0, menu) || !windowCallback.onPreparePanel(0, null, menu)) {
                        menu.clear();
                    }
                } finally {
                    // Updates restart in finally, so a callback that throws still leaves the
                    // MenuModel receiving updates.
                    if (menuModel != null) {
                        menuModel.startItemUpdates();
                    }
                }
                return;
            }
            // Marks the drawable as animating and then invalidates it so it redraws in that state.
            case 17:
                ((StateDrawable) this.target).setAnimating(true);
                ((StateDrawable) this.target).invalidateSelf();
                return;
            case 18:
                beginRealtimeStream();
                return;
            case 19:
                ((SchedulerCore) ((UploadHolder) this.target).controller).runUpload();
                return;
            // Handles the app going to the background: initializes the controller, logs, flags the
            // app as backgrounded, and records the background time.
            case 20: {
                BackgroundEvent event = (BackgroundEvent) this.target;
                ControllerHolder holder = event.holder;
                long timestamp = event.timestamp;
                long delayMs = event.delayMs;
                ((UploadController) holder.controller).ensureInit();
                // ensureInit runs on the same controller before any of its fields are read.
                UploadController controller = (UploadController) holder.controller;
                z5_2 sessionTracker = controller.sessionTracker;
                AppService service = (AppService) controller.service;
                AppLogger logger = service.logger;
                AppService.requireLogger(logger);
                logger.debug.log("Application going to the background");
                SettingsStore settings = service.settings;
                AppService.requireSettings(settings);
                settings.appBackgrounded.set(true);
                // Unless the session is remote, the running session task is cancelled and the
                // tracker is called with the event's delay and two false flags.
                if (!service.config.isRemoteSession()) {
                    ((SessionTask) sessionTracker.B).cancel();
                    sessionTracker.b(delayMs, false, false);
                }
                w8_2.A.z.a();
                // Exactly one record is written: a logged timestamp when LOG_BACKGROUND_TIME is
                // enabled, otherwise an "_ab" event with an empty bundle and the string "auto".
                if (service.config.isEnabled(null, SchedulerFlags.LOG_BACKGROUND_TIME)) {
                    AppLogger backgroundLogger = service.logger;
                    AppService.requireLogger(backgroundLogger);
                    backgroundLogger.info.logValue("Application backgrounded at: timestamp_millis", timestamp);
                } else {
                    EventLogger eventLogger = service.eventLogger;
                    AppService.requireEventLogger(eventLogger);
                    eventLogger.logEvent(timestamp, new Bundle(), "auto", "_ab");
                }
                return;
            }
            // Builds and initializes the upload components in a fixed order, stores each on the
            // core, then starts boot and runs a first upload.
            case 21: {
                final SchedulerCore core = (SchedulerCore) this.target;
                // The worker is brought up first because the components built below all take the
                // core.
                core.getWorker().ensureInit();
                core.listener = new SchedulerListener(core);
                BootTask bootTask = new BootTask(core);
                bootTask.initialize();
                core.bootTask = bootTask;
                TaskSettings taskSettings = core.getTaskSettings();
                ConfigStore store = core.store;
                Checks.checkNotNull(store);
                taskSettings.store = store;
                UploadStats stats = new UploadStats(core);
                stats.initialize();
                core.uploadStats = stats;
                ReceiverTask receiverTask = new ReceiverTask(core);
                receiverTask.initialize();
                core.receiverTask = receiverTask;
                RetryTask retryTask = new RetryTask(core, 1);
                retryTask.initialize();
                core.retryTask = retryTask;
                UploadTask uploadTask = new UploadTask(core);
                uploadTask.initialize();
                core.uploadTask = uploadTask;
                core.uploadHolder = new UploadHolder(core);
                // A mismatch between initCount and expectedInit is only logged; setup goes on and
                // the core is still marked initialized.
                if (core.initCount != core.expectedInit) {
                    core.getLogger().error.logPair(core.initCount, core.expectedInit, "Not all upload components initialized");
                }
                // Set only after every component is built and stored, so the boot task started
                // below sees a fully assembled core.
                core.initialized = true;
                core.getWorker().ensureInit();
                BootTask startedBootTask = core.bootTask;
                SchedulerCore.requireInitialized(startedBootTask);
                startedBootTask.startBoot();
                // A stored last-upload time of 0 is treated as never uploaded and replaced with
                // the current time, which gives later upload timing a starting point.
                if (core.uploadStats.lastUpload.get() == 0L) {
                    LongPref lastUpload = core.uploadStats.lastUpload;
                    core.getClock();
                    lastUpload.set(System.currentTimeMillis());
                }
                // Runs an upload right away at the end of setup instead of waiting for a later
                // trigger.
                core.runUpload();
                return;
            }
            // Drops the anchor before refreshing the drawable state, so the refreshed state no
            // longer reflects it.
            case 22:
                ((DropdownView) this.target).anchor = null;
                ((DropdownView) this.target).drawableStateChanged();
                return;
            case 23: {
                SearchView.SearchAutoComplete col = (SearchView.SearchAutoComplete) this.target;
                // Shows the soft keyboard only while E is set and then clears E, so one request
                // shows the keyboard at most once.
                if (col.E) {
                    ((InputMethodManager) col.getContext().getSystemService("input_method")).showSoftInput(col, 0);
                    col.E = false;
                }
                return;
            }
            case 24:
                ((Toolbar) this.target).u();
                return;
            // The pending flag is cleared before the update runs, so a flag set again during
            // runFragmentUpdate is not wiped afterward.
            case 25: {
                PagerFragmentAdapter adapter = (PagerFragmentAdapter) this.target;
                adapter.updatePending = false;
                adapter.runFragmentUpdate();
                return;
            }
            case 26:
                notifyQueueListener();
                return;
            case 27: {
                // Clicks the end-icon view, then snaps its drawables to their current state so no
                // transition animation plays.
                View endIcon = ((TextInputLayout) this.target).B.F;
                endIcon.performClick();
                endIcon.jumpDrawablesToCurrentState();
                return;
            }
            // Runs one frame of edge auto-scroll and reposts itself until the scroll ends or the
            // view can no longer scroll.
            case 28: {
                EdgeScroller edgeScroller = (EdgeScroller) this.target;
                DropdownView dropdownView = edgeScroller.view;
                ScrollState scrollState = edgeScroller.state;
                if (edgeScroller.running) {
                    // On the first frame the clock fields start at the current animation time and
                    // endMillis is set to -1, meaning no end has been requested.
                    if (edgeScroller.justStarted) {
                        edgeScroller.justStarted = false;
                        scrollState.startMillis = AnimationUtils.currentAnimationTimeMillis();
                        scrollState.endMillis = -1L;
                        scrollState.lastMillis = scrollState.startMillis;
                        scrollState.progress = 0.5f;
                    }
                    // Scrolling continues while no end is set (endMillis <= 0) or the time is
                    // still within duration after endMillis, and only while canScroll() holds.
                    if ((scrollState.endMillis <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scrollState.duration + scrollState.endMillis) && edgeScroller.canScroll()) {
                        if (edgeScroller.needsCancel) {
                            edgeScroller.needsCancel = false;
                            long now = SystemClock.uptimeMillis();
                            // Sends a single cancel event (action 3) to the view the first time
                            // after needsCancel is set, so the view stops handling the touch
                            // already in progress.
                            MotionEvent obtain = MotionEvent.obtain(now, now, 3, 0.0f, 0.0f, 0);
                            dropdownView.onTouchEvent(obtain);
                            obtain.recycle();
                        }
                        // A lastMillis of 0 means timing never started, and the delta below would
                        // be meaningless, so this throws instead.
                        if (scrollState.lastMillis == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long now2 = AnimationUtils.currentAnimationTimeMillis();
                        float value = scrollState.interpolate(now2);
                        long elapsed = now2 - scrollState.lastMillis;
                        scrollState.lastMillis = now2;
                        // The factor 4v − 4v² is 0 at v = 0 and v = 1 and peaks at 1 when v = 0.5;
                        // with 16 ms elapsed and scale 2 that peak scrolls 16 × 1 × 2 = 32 pixels.
                        edgeScroller.list.scrollListBy((int) (elapsed * (value * 4.0f + -4.0f * value * value) * scrollState.scale));
                        WeakHashMap animatorMap = ViewHelpers.animatorMap;
                        // Reposting this same instance on the next animation frame keeps the loop
                        // going; the loop ends only through the branch below.
                        dropdownView.postOnAnimation(this);
                        return;
                    }
                    // Once the time window has passed or scrolling is impossible, clearing running
                    // makes any later posted run a no-op.
                    edgeScroller.running = false;
                    return;
                }
                return;
            }
            // Any kind without its own case is taken to hold a Dispatcher target.
            default:
                ((Dispatcher) this.target).dispatch();
                return;
        }
    }
}
