/*
 * Keeps the locals of a suspended readBatches call between resumptions and re-enters that method
 * when the coroutine resumes.
 */
package app.ecu;

import java.util.ArrayList;

// Suspended state of LiveDataFragment.readBatches
public final class ContinuationState extends coroutines.ContinuationImpl {
    public app.device.DeviceLink link;
    public Boolean[] flags;
    public ParameterDescriptor[] params;
    public ArrayList pending;
    public int index;
    public int total;
    public int offset;
    public Object result;
    public int label;
    public final LiveDataFragment owner;

    public ContinuationState(LiveDataFragment liveDataFragment, coroutines.ContinuationImpl continuation) {
        super(continuation);
        this.owner = liveDataFragment;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label marks a resumption for readBatches, which is called again with
        // this object as its continuation and null for its other two arguments.
        this.label |= Integer.MIN_VALUE;
        return LiveDataFragment.readBatches(this.owner, null, null, this);
    }
}
