/*
 * Declares one lookup that turns a proto, a name and two types into a result type.
 */
package metadata;

import bb.s0_2;

public interface ArgumentResolver {
   xb.w_2 resolveTypeParameter(s0_2 proto, String name, xb.a0_2 type, xb.a0_2 otherType);
}
