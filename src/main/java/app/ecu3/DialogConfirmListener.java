package app.ecu3;

import android.content.DialogInterface;

import app.device.DeviceLink;
import launcher.CoroutineUtils;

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
		// The clicked dialog and button are ignored. The job always gets the target, which and
		// timestamp captured when the listener was built.
		CoroutineUtils.launch(androidx.lifecycle.p0_2.e(owner), null, new SendCommandJob(
						owner, target, which, timestamp, null),
				3);
	}
}
