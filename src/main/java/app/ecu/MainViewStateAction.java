/*
 * Runs one of two actions on a LiveDataFragment, chosen by kind: kind 0 redraws the graph, and any
 * other kind starts a ReportJob in the fragment's lifecycle scope and stores it as refreshJob.
 */
package app.ecu;

import app.common.ReportJob;
import core.Unit;
import functions.ActionTask;
import launcher.CoroutineUtils;

public final class MainViewStateAction implements ActionTask {
	public final int kind;
	public final LiveDataFragment owner;

	public MainViewStateAction(LiveDataFragment owner, int kind) {
		super();
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final Object run() {
		switch (kind) {
			case 0: {
				ParameterDescriptor[] parameters = LiveDataFragment.allParams;
				owner.refreshGraph(true);
				return Unit.INSTANCE;
			}
			default: {
				ParameterDescriptor[] parameters = LiveDataFragment.allParams;
				// Launch the refresh job once the state is at least 7
				if (owner.state >= 7) {
					// A new one-element flag array starting at false is stored in pollFlags and
					// handed to the job, so both refer to the same array.
					Boolean[] flags = owner.pollFlags
							= new Boolean[]{Boolean.FALSE};
					owner.refreshJob = CoroutineUtils.launch(androidx.lifecycle.p0_2.e(owner),
							null, new ReportJob(
									owner, flags, null, 11),
							3);
				}
				return Unit.INSTANCE;
			}
		}
	}
}
