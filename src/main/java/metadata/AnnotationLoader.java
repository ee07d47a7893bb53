/*
 * Declares the loading operations. Most take a container and a proto object and return a list, and
 * some also take an int kind and an index. The constructor and type-alias loads take a name
 * resolver instead of a container.
 */
package metadata;

import bb.a1;
import bb.i0;
import bb.s0_2;
import bb.x0_2;

import java.util.ArrayList;
import java.util.List;

public interface AnnotationLoader {
   ArrayList loadConstructors(s0_2 proto, db.g_2 nameResolver);

   List loadFunctions(v_2 container, i0 proto);

   List loadEnumEntries(v_2 container, bb.v_2 proto);

   List loadAnnotations(v_2 container, hb.b_2 proto, int kind);

   ArrayList loadTypeAliases(x0_2 proto, db.g_2 nameResolver);

   List loadProperties(v_2 container, i0 proto);

   List loadTypeArguments(v_2 container, hb.b_2 proto, int kind);

   ArrayList loadNestedClasses(t_2 container);

   List loadExtensionReceivers(v_2 container, hb.b_2 proto, int kind, int index, a1 parameter);
}
