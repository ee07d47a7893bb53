/*
 * Maps any class id to the same constant source element, l0_2.n, and never reads the id.
 */
package metadata;

import ea.l0_2;

public final class ClassSourceMapper implements o9.b_2 {
   @Override
   public final Object l(Object f) {
      gb.b_2 it = (gb.b_2)f;
      return l0_2.n;
   }
}
