package app.ecu3;

import com.pelderex.lib.widgets.GraphView;
import core.Unit;
import functions.ActionTask;
import graph.GraphHolder;

public final class ClearGraphAction implements ActionTask {
	public final LiveDataFragment owner;
	public final boolean clearHistory;
	public final ActionTask onDone;

	public ClearGraphAction(LiveDataFragment owner, boolean clearHistory, ActionTask onDone) {
		super();
		this.owner = owner;
		this.clearHistory = clearHistory;
		this.onDone = onDone;
	}

	@Override
	public final Object run() {
		LiveDataFragment owner = this.owner;
		// Samples, the update time and the touch line are reset. The selection is cleared only
		// when clearHistory is set.
		owner.values.clear();
		owner.lastUpdateTime = 0L;
		GraphHolder graphBinding = owner.binding;
		if (graphBinding != null) {
			((GraphView) graphBinding.view).setTouchLine(0L);
		}
		if (clearHistory) {
			owner.selected.clear();
		}
		owner.rebuildTable();
		// The refresh job is relaunched after the table is rebuilt. onDone runs last, after both.
		owner.launchJob(new MainViewStateAction(owner, 1));
		ActionTask done = onDone;
		if (done != null) {
			done.run();
		}
		return Unit.INSTANCE;
	}
}
