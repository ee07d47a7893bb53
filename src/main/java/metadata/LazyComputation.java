/*
 * Deferred loader for one function or property value. Kinds 0 and 1 wrap a follow-up computation
 * of kind 2 or 3 in a storage-backed wb.h_2. That follow-up resolves the context's class and asks
 * the contextual loader to load the function or property for the proto.
 */
package metadata;

import bb.i0;

import com.google.android.gms.internal.ads.ec0;

public final class LazyComputation implements o9.a_2 {
   public final int kind;
   public final s_2 context;
   public final i0 proto;
   public final vb.p_2 requirements;

   @Override
   public final Object c() {
      switch(this.kind) {
			case 0: {
            wb.l_2 storage = (wb.l_2)((ec0) this.context.a.b).a;
            s_2 owner = this.context;
            i0 member = this.proto;
            vb.p_2 typeSource = this.requirements;
            LazyComputation next = new LazyComputation(owner, member, typeSource, 2);
            // getClass is called only for its implicit null check, so a missing storage fails here
            // rather than inside wb.h_2.
            storage.getClass();

            return new wb.h_2(storage, next);
         }
			case 1: {

            wb.l_2 storage = (wb.l_2)((ec0)this.context.a.b).a;
            s_2 owner = this.context;
            i0 member = this.proto;
            vb.p_2 typeSource = this.requirements;
            LazyComputation next = new LazyComputation(owner, member, typeSource, 3);
            storage.getClass();

            return new wb.h_2(storage, next);
         }
			case 2: {
				// Resolves the class from the context's current id and passes the type taken from
				// requirements.g().
				return (lb.g_2) ((ContextualLoader)((ec0) this.context.a.b).e).loadFunction(this.context.a((ea.j_2)this.context.a.d), this.proto, this.requirements.g());
			}
			// Every kind other than 0, 1 or 2 lands here and loads a property, so kind 3 and any
			// unexpected value behave the same way.
			default: {
				return (lb.g_2) ((ContextualLoader)((ec0) this.context.a.b).e).loadProperty(this.context.a((ea.j_2)this.context.a.d), this.proto, this.requirements.g());
			}
      }
   }

   /**
    * kind selects the branch in c(): 0 and 1 wrap, 2 loads a function, and anything else loads a
    * property.
    */
   public LazyComputation(s_2 context, i0 proto, vb.p_2 requirements, int kind) {
		this.kind = kind;
      this.context = context;
      this.proto = proto;
      this.requirements = requirements;
   }
}
