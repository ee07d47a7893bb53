/*
 * Refreshes the text of each parameter row in the live view. For every descriptor in $valid, the
 * job looks up the row pair in rowViews and the latest raw reading in values, both keyed by the
 * parameter id, and writes formatValue of that reading into the pair's text view. invoke builds a
 * fresh job over the same list and fragment and runs invokeSuspend at once, so the body never
 * suspends.
 */
package app.ecu;

import com.pelderex.lib.widgets.MyTextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.Pair;

/**
 * Writes each $valid parameter's formatted current value into its row's text view. Both kinds do
 * the same thing.
 */
public final class TextRefreshJob extends coroutines.SuspendLambda implements functions.Function2 {
    /**
     * Copied unchanged into every job that create and invoke build.
     */
    public final int kind;
    /**
     * The same list object is handed to every derived job. Its iteration order sets the order in
     * which rows are written.
     */
    public final ArrayList $valid;
    /**
     * The LiveDataFragment whose rowViews and values maps are read. Nothing is written back to it.
     */
    public final LiveDataFragment viewModel;

    public TextRefreshJob(ArrayList arrayList, LiveDataFragment liveDataFragment, continuations.Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.$valid = arrayList;
        this.viewModel = liveDataFragment;
    }

    @Override
    public final continuations.Continuation create(continuations.Continuation continuation, Object obj) {
        switch (this.kind) {
            case 0:
                return new TextRefreshJob(this.$valid, this.viewModel, continuation, 0);
            default:
                return new TextRefreshJob(this.$valid, this.viewModel, continuation, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                // Rethrows a failure carried in obj before any view is touched.
                results.Results.throwOnFailure(obj);
                Iterator it = this.$valid.iterator();
                while (it.hasNext()) {
                    ParameterDescriptor parameterDescriptor = (ParameterDescriptor) it.next();
                    // Parameters with no row, or with a row that has no text view, are skipped.
                    Pair pair = (Pair) this.viewModel.rowViews.get(new Integer(parameterDescriptor.id));
                    if (pair != null) {
                        Integer num = (Integer) this.viewModel.values.get(new Integer(parameterDescriptor.id));
                        // Only the second element of the pair, the text view, is used here.
                        MyTextView myTextView = (MyTextView) pair.second;
                        if (myTextView != null) {
                            // A parameter with no reading yet shows an empty string.
                            myTextView.setText(num == null ? "" : parameterDescriptor.formatValue(num.intValue()));
                        }
                    }
                }
                return lang.Unit.INSTANCE;
            default:
                // Same body as kind 0.
                results.Results.throwOnFailure(obj);
                Iterator it2 = this.$valid.iterator();
                while (it2.hasNext()) {
                    ParameterDescriptor parameterDescriptor2 = (ParameterDescriptor) it2.next();
                    Pair pair2 = (Pair) this.viewModel.rowViews.get(new Integer(parameterDescriptor2.id));
                    if (pair2 != null) {
                        Integer num2 = (Integer) this.viewModel.values.get(new Integer(parameterDescriptor2.id));
                        MyTextView myTextView2 = (MyTextView) pair2.second;
                        if (myTextView2 != null) {
                            myTextView2.setText(num2 == null ? "" : parameterDescriptor2.formatValue(num2.intValue()));
                        }
                    }
                }
                return lang.Unit.INSTANCE;
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int kind = this.kind;
        // The scope argument obj is not used.
        continuations.Continuation continuation = (continuations.Continuation) obj2;
        switch (kind) {
            case 0:
                // Runs the body at once on the calling thread and always returns Unit.
                TextRefreshJob textRefreshJob = new TextRefreshJob(this.$valid, this.viewModel, continuation, 0);
                lang.Unit unit = lang.Unit.INSTANCE;
                textRefreshJob.invokeSuspend(unit);
                return unit;
            default:
                TextRefreshJob textRefreshJob2 = new TextRefreshJob(this.$valid, this.viewModel, continuation, 1);
                lang.Unit unit2 = lang.Unit.INSTANCE;
                textRefreshJob2.invokeSuspend(unit2);
                return unit2;
        }
    }
}
