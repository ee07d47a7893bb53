/*
 * Keeps the saved locals of resolveBinName while it is suspended; invokeSuspend stores the result,
 * sets the top bit of continuationFlags to mark a resume, and re-enters the method with null
 * arguments.
 */
package app.ecu;

import continuations.ContinuationImpl;

// Continuation for BinFragment.resolveBinName
public final class ReadInfoContinuation extends ContinuationImpl {

	public final BinFragment owner;
	public String fileName;
	public ProfileInfo infoHolder;
	public Object value;
	public int continuationFlags;

	public ReadInfoContinuation(BinFragment owner, ContinuationImpl completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.value = result;
		this.continuationFlags |= Integer.MIN_VALUE;
		return this.owner.resolveBinName(null, null, this);
	}

}
