/*
 * Keeps the saved locals of sendWithRetry while it is suspended; invokeSuspend stores the result,
 * sets the top bit of continuationFlags to mark a resume, and re-enters the method with a null
 * argument.
 */
package app.ecu;

import app.device.DeviceLink;
import continuations.ContinuationImpl;

// Continuation for OtherFragment.sendWithRetry
public final class RetryContinuation extends ContinuationImpl {

	public final OtherFragment owner;
	public int savedInt;
	public DeviceLink device;
	public Object value;
	public int continuationFlags;

	public RetryContinuation(OtherFragment owner, ContinuationImpl completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.value = result;
		this.continuationFlags |= Integer.MIN_VALUE;
		return this.owner.sendWithRetry(null, this);
	}

}
