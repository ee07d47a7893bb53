/*
 * Declares one resolve step from a ka.a0_2 source to an ea.p0_2 result.
 */
package profile;

import ea.p0_2;

import ka.a0_2;

public interface Resolver {
   p0_2 resolve(a0_2 source);
}
