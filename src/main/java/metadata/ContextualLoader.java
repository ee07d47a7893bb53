/*
 * Adds single-result function and property loads to AnnotationLoader, each of which also takes a
 * type.
 */
package metadata;

import bb.i0;

public interface ContextualLoader extends AnnotationLoader {
   Object loadFunction(v_2 container, i0 proto, xb.w_2 type);

   Object loadProperty(v_2 container, i0 proto, xb.w_2 type);
}
