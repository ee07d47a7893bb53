/*
 * Holds a components object and a cache built from that object's storage. It also holds a
 * one-element set of allowed class ids, computed once when the class loads.
 */
package metadata;

import com.google.android.gms.internal.ads.ec0;

import java.util.Collections;
import java.util.Set;

public final class ClassFinderContext {
   public final ec0 components;
   public final wb.j_2 classesCache;
   public static final Set ALLOWED_CLASS_IDS;

   static {
      gb.c_2 fqName = ba.o_2.c.g();
      // The set is immutable and holds exactly one id, built from the two parts derived from
      // fqName.
      Set allowed = Collections.singleton(new gb.b_2(fqName.b(), fqName.a.f()));
      ALLOWED_CLASS_IDS = allowed;
   }

   public ClassFinderContext(ec0 components) {
      this.components = components;
      wb.l_2 storage = (wb.l_2)this.components.a;
      // The compute function is given this context, so the cache is built only after components
      // has been assigned.
      da.k_2 compute = new da.k_2(16, this);
      this.classesCache = storage.c(compute);
   }
}
