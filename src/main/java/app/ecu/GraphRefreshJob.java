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

/**
 * Kind 0 closes the CSV log. Kind 1 records a sample time, refreshes the graph and, for pro users
 * only, appends the current values as points.
 */
public final class GraphRefreshJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final LiveDataFragment viewModel;

    public GraphRefreshJob(LiveDataFragment liveDataFragment, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.viewModel = liveDataFragment;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return create(continuation, obj);
    }

    public final Continuation create(Continuation continuation, Object obj) {
        switch (this.kind) {
            case 0:
                return new GraphRefreshJob(this.viewModel, continuation, 0);
            default:
                return new GraphRefreshJob(this.viewModel, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                ResultKt.throwOnFailure(obj);
                FileOutputStream fileOutputStream = this.viewModel.logFileStream;
                if (fileOutputStream != null) {
                    app.util.IoUtils.closeQuietly(fileOutputStream);
                    this.viewModel.logFileStream = null;
                    return Unit.INSTANCE;
                }
                // Returns null when no CSV stream was open, and Unit after closing one.
                return null;
            default:
                ResultKt.throwOnFailure(obj);
                this.viewModel.sampleTime = System.currentTimeMillis();
                LiveDataFragment liveDataFragment = this.viewModel;
                liveDataFragment.updateGraph(false);
                Boolean pro = ProState.licensed.getValue();
                // A pro state that is not known yet counts as not pro.
                if (pro != null ? pro.booleanValue() : false) {
                    FrgliveBinding graphHolder = liveDataFragment.binding;
                    if (graphHolder != null) {
                        GraphView graphView = (GraphView) graphHolder.graph;
                        long updateTime = liveDataFragment.sampleTime;
                        if ((updateTime > 0) && updateTime < Long.MAX_VALUE) {
                            // Read before new points extend the time range. A touch line on the
                            // newest time keeps following new samples.
                            boolean followsLatest = graphView.getTimeMax() == graphView.getTouchLine();
                            for (app.graph.DataSet dataSet : graphView.getSets()) {
                                ParameterDescriptor parameterDescriptor = dataSet.param;
                                ArrayList arrayList = dataSet.points;
                                Integer num = (Integer) liveDataFragment.values.get(new Integer(parameterDescriptor.id));
                                if (num != null) {
                                    int intValue = num.intValue();
                                    long sampleTime = liveDataFragment.sampleTime;
                                    float physical = (float) parameterDescriptor.toPhysical(intValue);
                                    app.graph.Point point = new app.graph.Point();
                                    point.time = sampleTime;
                                    point.value = physical;
                                    arrayList.add(point);
                                    // Keep only the last 60 seconds of samples
                                    while (((app.graph.Point) CollectionsKt.last(arrayList)).time - ((app.graph.Point) CollectionsKt.first(arrayList)).time > 60000) {
                                        arrayList.remove(0);
                                    }
                                    // The old range is folded back in after recompute, so min and
                                    // max only ever widen.
                                    float min = Math.min(dataSet.min, dataSet.minLimit);
                                    float max = Math.max(dataSet.max, dataSet.maxLimit);
                                    dataSet.recompute();
                                    dataSet.min = Math.min(min, Math.min(dataSet.min, dataSet.minLimit));
                                    dataSet.max = Math.max(max, Math.max(dataSet.max, dataSet.maxLimit));
                                    dataSet.updateScale();
                                }
                            }
                            graphView.updateTimeRange();
                            // Shows the 60 s ending at the newest visible time.
                            graphView.setVisibleRange(graphView.getTimeMaxView() - 60000, graphView.getTimeMaxView());
                            if (followsLatest) {
                                graphView.setTouchLine(liveDataFragment.sampleTime);
                            } else {
                                // A touch line moved off the newest sample stays put while
                                // visible. It jumps to the newest sample once it falls out of
                                // view.
                                long timeMinView = graphView.getTimeMinView();
                                long timeMaxView = graphView.getTimeMaxView();
                                long touchLine = graphView.getTouchLine();
                                boolean inView = false;
                                if (timeMinView <= touchLine && touchLine <= timeMaxView) {
                                    inView = true;
                                }
                                if (!inView) {
                                    graphView.setTouchLine(liveDataFragment.sampleTime);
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
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        switch (kind) {
            case 0:
                // Kind 0 returns invokeSuspend's result, which may be null. Kind 1 always returns
                // Unit.
                return ((GraphRefreshJob) create(continuation, coroutineScope)).invokeSuspend(Unit.INSTANCE);
            default:
                GraphRefreshJob graphRefreshJob = (GraphRefreshJob) create(continuation, coroutineScope);
                Unit unit = Unit.INSTANCE;
                graphRefreshJob.invokeSuspend(unit);
                return unit;
        }
    }
}
