/*
 * A coroutine body that does one of two jobs, picked by kind. Kind 0 closes the fragment's open
 * log file stream and clears the field. Any other kind stamps a new sample time and asks the
 * fragment to update its graph. When the pro licence flag is true, it also turns the fragment's
 * latest raw value for each plotted parameter into a physical point, trims each set to a 60-second
 * span, widens its scale and moves the visible window and touch line. invoke makes a fresh job of
 * the same kind through create and runs it at once with Unit.
 */
package app.ecu;

import com.pelderex.lib.widgets.GraphView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import app.billing.ProState;
import com.pelderex.vespadiag.databinding.FrgliveBinding;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class GraphRefreshJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0 selects closing the log stream; every other value selects the graph refresh, and create
     * turns any such value into 1.
     */
    public final int kind;
    public final LiveDataFragment owner;

    public GraphRefreshJob(LiveDataFragment owner, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Forwards with the arguments swapped; the value, which is the coroutine scope, is used by
        // neither case.
        return create(continuation, value);
    }

    public final Continuation create(Continuation continuation, Object value) {
        switch (this.kind) {
            case 0:
                return new GraphRefreshJob(this.owner, continuation, 0);
            default:
                return new GraphRefreshJob(this.owner, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.kind) {
            case 0:
                ResultKt.throwOnFailure(result);
                FileOutputStream fileOutputStream = this.owner.logFileStream;
                if (fileOutputStream != null) {
                    app.util.IoUtils.closeQuietly(fileOutputStream);
                    this.owner.logFileStream = null;
                    return Unit.INSTANCE;
                }
                // With no stream open the result is null rather than Unit, and invoke hands that
                // result back to its caller for kind 0.
                return null;
            default:
                ResultKt.throwOnFailure(result);
                // One timestamp for the whole pass: every point added below gets this same time.
                this.owner.sampleTime = System.currentTimeMillis();
                LiveDataFragment fragment = this.owner;
                fragment.updateGraph(false);
                Boolean pro = ProState.licensed.getValue();
                // A null licence value counts as not licensed, so no points are added and the
                // graph view is left as updateGraph left it.
                if (pro != null ? pro.booleanValue() : false) {
                    FrgliveBinding binding = fragment.binding;
                    if (binding != null) {
                        GraphView graphView = binding.graph;
                        long updateTime = fragment.sampleTime;
                        if ((updateTime > 0) && updateTime < Long.MAX_VALUE) {
                            // Read before the new points shift the time range: if the touch line
                            // sat on the newest time, it keeps following new samples.
                            boolean followsLatest = graphView.getTimeMax() == graphView.getTouchLine();
                            for (app.graph.DataSet dataSet : graphView.getSets()) {
                                ParameterDescriptor param = dataSet.param;
                                ArrayList points = dataSet.points;
                                // Values are keyed by parameter id; a set whose parameter has no
                                // value this pass gets no point and keeps its scale.
                                Integer raw = fragment.values.get(new Integer(param.id));
                                if (raw != null) {
                                    int rawValue = raw.intValue();
                                    long sampleTime = fragment.sampleTime;
                                    float physical = (float) param.toPhysical(rawValue);
                                    app.graph.Point point = new app.graph.Point();
                                    point.time = sampleTime;
                                    point.value = physical;
                                    points.add(point);
                                    // Keep only the last 60 seconds of samples
                                    while (((app.graph.Point) CollectionsKt.last(points)).time - ((app.graph.Point) CollectionsKt.first(points)).time > 60000) {
                                        // Example: points at 0, 30000 and 61000 ms span 61000, so
                                        // the first one goes and a span of 31000 remains; a lone
                                        // point spans 0, so the loop always ends.
                                        points.remove(0);
                                    }
                                    // Bounds from before recompute, each widened to its limit, are
                                    // kept so the scale never narrows: an old min of -3, a limit
                                    // of 0 and a recomputed min of 1 give min(-3, min(1, 0)) = -3.
                                    float min = Math.min(dataSet.min, dataSet.minLimit);
                                    float max = Math.max(dataSet.max, dataSet.maxLimit);
                                    dataSet.recompute();
                                    dataSet.min = Math.min(min, Math.min(dataSet.min, dataSet.minLimit));
                                    dataSet.max = Math.max(max, Math.max(dataSet.max, dataSet.maxLimit));
                                    dataSet.updateScale();
                                }
                            }
                            graphView.updateTimeRange();
                            // The visible window becomes the 60000 ms ending at the view's latest
                            // time.
                            graphView.setVisibleRange(graphView.getTimeMaxView() - 60000, graphView.getTimeMaxView());
                            if (followsLatest) {
                                graphView.setTouchLine(fragment.sampleTime);
                            } else {
                                // Not following: a touch line still inside the visible window
                                // stays put, while one that has scrolled out of it jumps to the
                                // newest sample.
                                long timeMinView = graphView.getTimeMinView();
                                long timeMaxView = graphView.getTimeMaxView();
                                long touchLine = graphView.getTouchLine();
                                boolean inView = false;
                                if (timeMinView <= touchLine && touchLine <= timeMaxView) {
                                    inView = true;
                                }
                                if (!inView) {
                                    graphView.setTouchLine(fragment.sampleTime);
                                }
                            }
                            graphView.invalidate();
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object scopeArg, Object continuationArg) {
        CoroutineScope coroutineScope = (CoroutineScope) scopeArg;
        Continuation continuation = (Continuation) continuationArg;
        switch (this.kind) {
            case 0:
                return ((GraphRefreshJob) create(continuation, coroutineScope)).invokeSuspend(Unit.INSTANCE);
            default:
                GraphRefreshJob job = (GraphRefreshJob) create(continuation, coroutineScope);
                Unit unit = Unit.INSTANCE;
                // For these kinds the body's result is dropped and Unit is returned.
                job.invokeSuspend(unit);
                return unit;
        }
    }
}
