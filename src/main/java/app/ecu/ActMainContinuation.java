package app.ecu;

import com.pelderex.vespadiag.ui.ActMain;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Ref;

// Continuation for ActMain.runConnectionTest
public final class ActMainContinuation extends ContinuationImpl {

	public final ActMain owner;
	public int savedInt;
	public boolean firstFlag;
	public boolean secondFlag;
	public boolean thirdFlag;
	public Ref.ObjectRef firstRef;
	public Ref.ObjectRef secondRef;
	public Ref.ObjectRef thirdRef;
	public Object value;
	public int continuationFlags;

	public ActMainContinuation(ActMain owner, Continuation completion) {
		super(completion);
		this.owner = owner;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		this.value = result;
		// Setting the top bit of continuationFlags marks a resume, so runConnectionTest reads its
		// saved state. The passed arguments stand only for the restart.
		this.continuationFlags |= Integer.MIN_VALUE;
		return this.owner.runConnectionTest(false, false, 0, false, this);
	}

}
