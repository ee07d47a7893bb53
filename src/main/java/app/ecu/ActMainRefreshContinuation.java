package app.ecu;

import app.device.DeviceLink;
import com.pelderex.vespadiag.ui.ActMain;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation for ActMain.connectAndVerify
public final class ActMainRefreshContinuation
		extends ContinuationImpl {

	public final ActMain owner;
	public Object savedObject;
	public boolean firstFlag;
	public DeviceLink device;
	public boolean secondFlag;
	public Throwable error;
	public Object value;
	public int continuationFlags;

	public ActMainRefreshContinuation(ActMain main, ContinuationImpl completion) {
		super(completion);
		this.owner = main;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.value = result;
		this.continuationFlags |= Integer.MIN_VALUE;
		// Setting the top bit of continuationFlags marks a resume, so connectAndVerify continues from
		// saved state. The false arguments stand only for the restart.
		return this.owner.connectAndVerify(false, false, this);
	}
}
