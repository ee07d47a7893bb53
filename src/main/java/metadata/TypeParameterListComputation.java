/*
 * Lazy computation that forwards its stored class, name, index, count and variance to the
 * contextual loader's loadExtensionReceivers. It passes the result through c9.p_2.R0.
 */
package metadata;

import bb.a1;

import com.google.android.gms.internal.ads.ec0;

public final class TypeParameterListComputation implements o9.a_2 {
   public final s_2 context;
   public final v_2 classContext;
   public final hb.b_2 name;
   public final int index;
   public final int count;
   public final a1 variance;

   @Override
   public final Object c() {
      return c9.p_2.R0(
         ((ContextualLoader)((ec0)this.context.a.b).e)
            .loadExtensionReceivers(
               this.classContext, this.name, this.index, this.count, this.variance
            )
      );
   }

   /**
    * All inputs are fixed at construction, so every call to c() repeats the same load with the
    * same arguments.
    */
   public TypeParameterListComputation(s_2 context, v_2 classContext, hb.b_2 name, int index, int count, a1 variance) {
      this.context = context;
      this.classContext = classContext;
      this.name = name;
      this.index = index;
      this.count = count;
      this.variance = variance;
   }
}
