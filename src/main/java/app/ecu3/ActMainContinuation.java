package app.ecu3;

import com.pelderex.vespadiag.ui.ActMain;
import continuations.ContinuationImpl;
import coroutines.Continuation;
import runtime.Holder;

// Continuation for ActMain.startReadInfo
public final class ActMainContinuation extends ContinuationImpl {

	public final ActMain owner;
	public int savedInt;
	public boolean firstFlag;
	public boolean secondFlag;
	public boolean thirdFlag;
	public Holder firstRef;
	public Holder secondRef;
	public Holder thirdRef;
	public Object value;
	public int continuationFlags;

	public ActMainContinuation(ActMain owner, Continuation completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.value = result;
		// Setting the top bit of continuationFlags marks a resume, so startReadInfo reads its
		// saved state. The passed arguments stand only for the restart.
		this.continuationFlags |= Integer.MIN_VALUE;
		return this.owner.startReadInfo(false, false, 0, false, this);
	}

}
