/*
 * Re-enters LiveDataFragment.readExtraValues: i records the value it receives in result, flags
 * mask, then calls that method with owner, two nulls and this object.
 */
package app.ecu;

import app.device.DeviceLink;

import java.util.ArrayList;

public final class ExportContinuation extends h9.c_2 {
    public DeviceLink L$0;
    public Boolean[] L$1;
    public LiveParameter[] L$2;
    public Object L$3;
    public ArrayList L$4;
    public int I$0, I$1, I$2;
    public Object result;
    public int mask;
    public final LiveDataFragment owner;

    public ExportContinuation(LiveDataFragment owner, h9.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object i(Object obj) {
        result = obj;
        // OR with Integer.MIN_VALUE sets bit 31, so mask turns negative whatever bits it held
        // before.
        mask |= Integer.MIN_VALUE;
        return LiveDataFragment.readExtraValues(owner, null, null, this);
    }
}
