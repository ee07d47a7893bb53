package app.ecu;

import com.pelderex.vespadiag.databinding.FrgliveBinding;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ClearGraphAction implements Function0<Unit> {
	public final LiveDataFragment owner;
	public final boolean clearHistory;
	public final Function0<Unit> onDone;

	public ClearGraphAction(LiveDataFragment owner, boolean clearHistory, Function0<Unit> onDone) {
		super();
		this.owner = owner;
		this.clearHistory = clearHistory;
		this.onDone = onDone;
	}

	@Override
	public final Unit invoke() {
		LiveDataFragment owner = this.owner;
		// Samples, the update time and the touch line are reset. The selection is cleared only
		// when clearHistory is set.
		owner.values.clear();
		owner.sampleTime = 0L;
		FrgliveBinding graphBinding = owner.binding;
		if (graphBinding != null) {
			graphBinding.graph.setTouchLine(0L);
		}
		if (clearHistory) {
			owner.selected.clear();
		}
		owner.createRows();
		// The refresh job is relaunched after the table is rebuilt. onDone runs last, after both.
		// Only a resumed page relaunches it.
		if (owner.isResumed()) {
			owner.stopUpdates(owner.startUpdates(false, null));
		}
		Function0<Unit> done = onDone;
		if (done != null) {
			done.invoke();
		}
		return Unit.INSTANCE;
	}
}
