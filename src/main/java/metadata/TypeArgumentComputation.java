/*
 * Lazy computation with three modes chosen by kind. Kind 0 loads annotations and kind 1 loads type
 * arguments for a member of the owner's resolved class, and both fall back to c9.v_2.z when no
 * class is found. Any other kind maps one reflected Java type argument, at the given index, to a
 * concrete Type. The reflection constructor fixes kind to 2 and stores the argument list as
 * source; the other constructor stores the member there.
 */
package metadata;

import com.google.android.gms.internal.ads.ec0;
import com.google.android.gms.internal.ads.nl;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.List;

import y9.m1_2;
import y9.q1_2;

public final class TypeArgumentComputation implements o9.a_2 {
   public final int kind;

   public final Object context;
   public final int index;
   public final Object source;

   @Override
   public final Object c() {
      switch(this.kind) {
			case 0: {
				List list = null;
				s_2 owner = (s_2) this.context;
				hb.b_2 member = (hb.b_2) this.source;

				nl c = owner.a;
				v_2 kotlinClass = owner.a((ea.j_2)c.d);
				if (kotlinClass != null) {
					// Kind 0 passes the loader result through c9.p_2.R0, while kind 1 returns the
					// loader's list unchanged.
					list = c9.p_2.R0(
							((ContextualLoader)((ec0)c.b).e).loadAnnotations(kotlinClass, member, this.index));
				}
				if (list == null) {
					return c9.v_2.z;
				}
				return list;
			}
			case 1: {
				List list = null;
				s_2 owner = (s_2) this.context;
				hb.b_2 member = (hb.b_2) this.source;

				nl c = owner.a;
				v_2 kotlinClass = owner.a((ea.j_2)c.d);
				if (kotlinClass != null) {
					list = ((ContextualLoader)((ec0)c.b).e).loadTypeArguments(kotlinClass, member, this.index);
				}
				if (list == null) {
					return c9.v_2.z;
				}
				return list;
			}
			default: {
				m1_2 lazyType = (m1_2) this.context;

				q1_2 rawType = lazyType.A;
				// A missing raw-type holder gives null. Null matches none of the instanceof checks
				// below, so it ends in the non-generic error.
				Type rawTypeInstance = rawType != null ? (Type)rawType.c() : null;
				Type componentType;
            if (rawTypeInstance instanceof Class) {
               // A plain array class yields its component type and any other class yields
               // Object.class. For example, String[] gives String and String gives Object.
               if (((Class)rawTypeInstance).isArray()) {
                  componentType = ((Class)rawTypeInstance).getComponentType();
               } else {
                  componentType = Object.class;
               }
            } else if (rawTypeInstance instanceof GenericArrayType) {
               // A generic array has exactly one argument, so only index 0 is accepted.
               if (this.index != 0) {
                  throw new b9.f_2("Array type has been queried for a non-0th argument: " + lazyType);
               }

               componentType = ((GenericArrayType)rawTypeInstance).getGenericComponentType();
            } else {
               if (!(rawTypeInstance instanceof ParameterizedType)) {
                  throw new b9.f_2("Non-generic type has been queried for arguments: " + lazyType);
               }

               // Reads the argument from the lazily supplied list, where an index outside the list
               // makes get throw. A non-wildcard argument is returned as is.
               Type argument = (Type)((List<Object>)((b9.d_2) this.source).getValue()).get(this.index);
               componentType = argument;
               if (argument instanceof WildcardType) {
                  // For a wildcard, the lower-bound result is preferred when it is non-null;
                  // otherwise the upper-bound result is used.
                  Type lowerBound = (Type) c9.o_2.n0(((WildcardType)argument).getLowerBounds());
                  componentType = lowerBound != null ? lowerBound : (Type) c9.o_2.m0(((WildcardType)argument).getUpperBounds());
               }
            }

            return componentType;
			}
	   }
   }

   public TypeArgumentComputation(m1_2 lazyType, int index, b9.d_2 arguments) {
		this.kind = 2;
      this.context = lazyType;
      this.index = index;
      this.source = arguments;
   }

   public TypeArgumentComputation(s_2 owner, hb.b_2 member, int index, int kind) {
		this.kind = kind;
		this.context = owner;
      this.source = member;
      this.index = index;
   }
}
