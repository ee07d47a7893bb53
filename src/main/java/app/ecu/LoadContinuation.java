/*
 * Re-enters LiveDataFragment.logValues with owner and this object, after i stores the received
 * value in result and sets the sign bit of mask.
 */
package app.ecu;

public final class LoadContinuation extends h9.c_2 {
    public LiveParameter[] L$0;
    public p9.n_2 stream;
    public Object result;
    public int mask;
    public final LiveDataFragment owner;

    public LoadContinuation(LiveDataFragment owner, h9.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object i(Object obj) {
        result = obj;
        mask |= Integer.MIN_VALUE;
        return LiveDataFragment.logValues(owner, this);
    }
}
