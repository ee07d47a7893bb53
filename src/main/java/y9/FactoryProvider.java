/*
 * c builds a new c1_2 for owner when selector is 0; every other selector value returns owner.D()
 * instead.
 */
package y9;

public final class FactoryProvider implements o9.a_2 {
    public final int selector;
    public final d1_2 owner;

    public FactoryProvider(d1_2 owner, int selector) {
        this.selector = selector;
        this.owner = owner;
    }

    @Override
    public final Object c() {
        switch (selector) {
            case 0: return new c1_2(owner);
            default: return owner.D();
        }
    }
}
