/*
 * Re-enters OtherFragment.runResetSequence with owner, null and this object, after i stores the
 * received value in result and sets the sign bit of mask.
 */
package app.ecu;

import app.device.DeviceLink;

public final class ProcessContinuation extends h9.c_2 {
    public DeviceLink L$0;
    public Object result;
    public int mask;
    public final OtherFragment owner;

    public ProcessContinuation(OtherFragment owner, h9.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object i(Object obj) {
        result = obj;
        mask |= Integer.MIN_VALUE;
        return OtherFragment.runResetSequence(owner, null, this);
    }
}
