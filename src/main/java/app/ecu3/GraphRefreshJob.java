package app.ecu3;

import com.pelderex.lib.widgets.GraphView;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Kind 0 closes the CSV log. Kind 1 records a sample time, refreshes the graph and, for pro users
 * only, appends the current values as points.
 */
public final class GraphRefreshJob extends coroutines.SuspendLambda implements functions.Function2 {
    public final int kind;
    public final LiveDataFragment viewModel;

    public GraphRefreshJob(LiveDataFragment liveDataFragment, continuations.Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.viewModel = liveDataFragment;
    }

    @Override
    public final continuations.Continuation create(continuations.Continuation continuation, Object obj) {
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
                results.Results.throwOnFailure(obj);
                FileOutputStream fileOutputStream = this.viewModel.csvStream;
                if (fileOutputStream != null) {
                    app.util.IoUtils.closeQuietly(fileOutputStream);
                    this.viewModel.csvStream = null;
                    return lang.Unit.INSTANCE;
                }
                // Returns null when no CSV stream was open, and Unit after closing one.
                return null;
            default:
                results.Results.throwOnFailure(obj);
                this.viewModel.lastUpdateTime = System.currentTimeMillis();
                LiveDataFragment liveDataFragment = this.viewModel;
                liveDataFragment.refreshGraph(false);
                Boolean pro = (Boolean) app.billing.ProState.proState.d();
                // A pro state that is not known yet counts as not pro.
                if (pro != null ? pro.booleanValue() : false) {
                    layouts.GraphHolder graphHolder = liveDataFragment.binding;
                    if (graphHolder != null) {
                        GraphView graphView = (GraphView) graphHolder.graph;
                        long updateTime = liveDataFragment.lastUpdateTime;
                        if ((updateTime > 0) && updateTime < Long.MAX_VALUE) {
                            // Read before new points extend the time range. A touch line on the
                            // newest time keeps following new samples.
                            boolean followsLatest = graphView.getTimeMax() == graphView.getTouchLine();
                            for (graphs.DataSet dataSet : graphView.getSets()) {
                                ParameterDescriptor parameterDescriptor = dataSet.parameter;
                                ArrayList arrayList = dataSet.points;
                                Integer num = (Integer) liveDataFragment.values.get(new Integer(parameterDescriptor.id));
                                if (num != null) {
                                    int intValue = num.intValue();
                                    long sampleTime = liveDataFragment.lastUpdateTime;
                                    float physical = (float) parameterDescriptor.toPhysical(intValue);
                                    graphs.Point point = new graphs.Point();
                                    point.time = sampleTime;
                                    point.value = physical;
                                    arrayList.add(point);
                                    // Keep only the last 60 seconds of samples
                                    while (((graphs.Point) listutil.ListUtils.last(arrayList)).time - ((graphs.Point) listutil.ListUtils.first(arrayList)).time > 60000) {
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
                                graphView.setTouchLine(liveDataFragment.lastUpdateTime);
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
                                    graphView.setTouchLine(liveDataFragment.lastUpdateTime);
                                }
                            }
                            graphView.invalidate();
                        }
                    }
                }
                return lang.Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        scope.CoroutineScope coroutineScope = (scope.CoroutineScope) obj;
        continuations.Continuation continuation = (continuations.Continuation) obj2;
        switch (kind) {
            case 0:
                // Kind 0 returns invokeSuspend's result, which may be null. Kind 1 always returns
                // Unit.
                return ((GraphRefreshJob) create(continuation, coroutineScope)).invokeSuspend(lang.Unit.INSTANCE);
            default:
                GraphRefreshJob graphRefreshJob = (GraphRefreshJob) create(continuation, coroutineScope);
                lang.Unit unit = lang.Unit.INSTANCE;
                graphRefreshJob.invokeSuspend(unit);
                return unit;
        }
    }
}
