/*
 * A property that delegates reads to the z0_2 obtained from lazyValue.getValue(). get and l pass
 * the receiver to its a, while F and b return that z0_2 itself.
 */
package y9;

public class LazyProperty extends k1 implements v9.r_2 {

    /**
     * This initializer runs after the super call and before the rest of either constructor's body.
     */
    public final Object lazyValue = b3.f_2.V(2, new y0_2(this, 0));

    public LazyProperty(e0_2 owner, ea.j0_2 descriptor) {
        super(owner, descriptor);
        b3.f_2.V(2, new y0_2(this, 1));
    }

    public LazyProperty(e0_2 owner, String name, String signature, Object boundReceiver) {
        super(owner, name, signature, null, boundReceiver);
        b3.f_2.V(2, new y0_2(this, 1));
    }

    @Override
    public final h1_2 F() {
        return (z0_2) ((b9.d_2) lazyValue).getValue();
    }

    @Override
    public final Object get(Object receiver) {
        return ((z0_2) ((b9.d_2) lazyValue).getValue()).a(receiver);
    }

    @Override
    public final Object l(Object receiver) {
        return get(receiver);
    }

    @Override
    public final v9.q_2 b() {
        return (z0_2) ((b9.d_2) lazyValue).getValue();
    }
}
