/*
 * Lazy computation that resolves the context's class for the current id and asks the loader for
 * function or property results for one proto. It falls back to c9.v_2.z when no class is found.
 */
package metadata;

import bb.i0;

import com.google.android.gms.internal.ads.ec0;
import com.google.android.gms.internal.ads.nl;

import java.util.List;

public final class ClassListComputation implements o9.a_2 {
   public final s_2 context;
   public final boolean isInherited;
   public final i0 proto;

   @Override
   public final Object c() {
      List list = null;

      nl c = this.context.a;
      ea.j_2 classId = (ea.j_2)c.d;
      AnnotationLoader annotationLoader = (ContextualLoader)((ec0)c.b).e;
      v_2 kotlinClass = this.context.a(classId);
      if (kotlinClass != null) {
         // isInherited selects the loader call: true uses loadFunctions and false uses
         // loadProperties. Either result is passed through c9.p_2.R0.
         if (this.isInherited) {
            list = c9.p_2.R0(annotationLoader.loadFunctions(kotlinClass, this.proto));
         } else {
            list = c9.p_2.R0(annotationLoader.loadProperties(kotlinClass, this.proto));
         }
      }

      // The list is null only when the class lookup returned null.
      return list == null ? c9.v_2.z : list;
   }

   public ClassListComputation(s_2 context, boolean isInherited, i0 proto) {
      this.context = context;
      this.isInherited = isInherited;
      this.proto = proto;
   }
}
