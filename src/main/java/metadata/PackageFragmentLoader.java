/*
 * Declares package member and fragment loading; fragments are appended to a list the caller
 * supplies.
 */
package metadata;

import java.util.ArrayList;

public interface PackageFragmentLoader {
   i DEFAULT_KEY = new i(6);

   void loadPackageMembers(ea.c_2 owner);

   void loadPackageFragments(ea.e_2 owner, ArrayList result);
}
