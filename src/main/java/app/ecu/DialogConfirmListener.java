/*
 * On a dialog button click, launches a coroutine in the fragment's lifecycle scope that runs a new
 * SendCommandJob built from the stored target, which and timestamp.
 */
package app.ecu;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import app.device.DeviceLink;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

// Dialog confirm handler that launches SendCommandJob
public final class DialogConfirmListener
		implements DialogInterface.OnClickListener {
	public final RelaysFragment owner;
	public final DeviceLink target;
	public final int which;
	public final long timestamp;

	public DialogConfirmListener(RelaysFragment owner, DeviceLink target, int which, long timestamp) {
		super();
		this.owner = owner;
		this.target = target;
		this.which = which;
		this.timestamp = timestamp;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		RelaysFragment owner = this.owner;
		// The index of the clicked button is not used, and the lifecycle scope cancels the job
		// when the fragment's lifecycle is destroyed.
		BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), EmptyCoroutineContext.INSTANCE,
				CoroutineStart.DEFAULT, (scope, continuation) -> new SendCommandJob(
						owner, target, which, timestamp).run(scope, continuation));
	}
}
