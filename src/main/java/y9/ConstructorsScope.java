/*
 * Subclass of qb.h_2 built from a storage manager and an owner class; h always returns c9.v_2.z.
 */
package y9;

import java.util.List;

public final class ConstructorsScope extends qb.h_2 {

    public ConstructorsScope(wb.l_2 storageManager, ha.b_2 ownerClass) {
        super(storageManager, ownerClass);
    }

    @Override
    public final List h() {
        return c9.v_2.z;
    }
}
