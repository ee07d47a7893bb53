/*
 * Wraps a Java Class for reflection. It maps the class to a gb.b_2 id, reports modality and kind,
 * tests instances and looks up members. Most answers come from the y_2 that data yields through
 * getValue: its descriptor feeds member and property lookups, and its modality entry feeds the
 * kind checks. When that entry is null, getModality and j fall back to plain Java reflection on
 * jClass. toString is built from getClassId, while equals and hashCode both go through c5.b_2.m.
 */
package y9;

import com.google.android.gms.internal.ads.ec0;
import com.google.android.gms.internal.ads.nl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public final class KClassImpl extends e0_2 implements v9.d_2, o1_2 {

    /**
     * Holds element.a().a.toString() for every gb.b_2 in aa.a_2.a; it is filled once, when the
     * class loads.
     */
    public static final HashSet builtinClassIds;

    public final Class jClass;
    public final Object data;

    static {
        HashSet hashSet = new HashSet();
        // Elements with the same string form collapse into one set entry.
        for (gb.b_2 element : (Iterable<gb.b_2>) aa.a_2.a) {
            hashSet.add(element.a().a.toString());
        }
        builtinClassIds = hashSet;
    }

    public KClassImpl(Class jClass) {
        this.jClass = jClass;
        // The y_2 that data yields is read by every accessor below through a cast to b9.d_2 and
        // getValue.
        data = b3.f_2.V(2, new t_2(this, 0));
    }

    /**
     * Uses the storage manager and the ea.x_2 taken from context.a. The single supertype is the
     * "Any" entry of that ea.x_2's k(). A ConstructorsScope, whose h yields c9.v_2.z, is then
     * installed.
     */
    public static ha.l_2 createClassDescriptor(gb.b_2 classId, ja.f_2 context) {
        ec0 containedClass = context.a;
        wb.l_2 storageManager = (wb.l_2) containedClass.a;
        ha.l_2 classDescriptor = new ha.l_2(new da.n_2((ea.x_2) containedClass.b, classId.a, 1), classId.f(), 1, 1, Collections.singletonList(((ea.x_2) containedClass.b).k().k("Any").o()), storageManager);
        classDescriptor.L(new ConstructorsScope(storageManager, classDescriptor), c9.x_2.z, null);
        return classDescriptor;
    }

    /**
     * For example, int[] maps to ba.p_2.k with the A field of the name found for "int", while int
     * maps to the same package with its z field.
     */
    public final gb.b_2 getClassId() {
        gb.b_2 voidClassId = u1_2.a_3;
        boolean arrayClass = jClass.isArray();
        ba.k_2 capitalizedName = null;
        if (arrayClass) {
            Class elementClass = jClass.getComponentType();
            if (elementClass.isPrimitive()) {
                capitalizedName = ob.c_2.b(elementClass.getSimpleName()).d();
            }
            if (capitalizedName != null) {
                return new gb.b_2(ba.p_2.k, capitalizedName.A);
            }
            // Any array with a non-primitive element, e.g. String[], gets this one id from
            // ba.o_2.g.g().
            gb.c_2 elementClassId = ba.o_2.g.g();
            return new gb.b_2(elementClassId.b(), elementClassId.a.f());
        }

        // Void.TYPE is checked before the primitive branch and returns u1_2.a_3.
        if (jClass.equals(Void.TYPE)) {
            return u1_2.a_3;
        }

        if (jClass.isPrimitive()) {
            capitalizedName = ob.c_2.b(jClass.getSimpleName()).d();
        }
        if (capitalizedName != null) {
            return new gb.b_2(ba.p_2.k, capitalizedName.z);
        }

        gb.b_2 classId = ka.c_2.a(jClass);

        // When classId.c is set, the id from ka.c_2.a is returned without the da.d_2.h lookup.
        if (classId.c) {
            return classId;
        }

        String str = da.d_2.a;
        gb.c_2 classFqName = classId.a();
        // da.d_2.h is keyed by the fq name's a field; a miss keeps the id from ka.c_2.a.
        gb.b_2 mappedClassId = (gb.b_2) da.d_2.h.get(classFqName.a);
        return mappedClassId != null ? mappedClassId : classId;
    }

    @Override
    public final List getAnnotations() {
        throw null;
    }

    @Override
    public final Class c() {
        return jClass;
    }

    @Override
    public final ea.j0_2 v(int id) {
        // A class named DefaultImpls declared inside an interface answers through the interface's
        // KClassImpl, which p9.s_2.a.b provides.
        if (jClass.getSimpleName().equals("DefaultImpls")) {
            Class enclosingClass = jClass.getDeclaringClass();
            if (enclosingClass != null && enclosingClass.isInterface()) {
                return ((KClassImpl) p9.s_2.a.b(enclosingClass)).v(id);
            }
        }
        ea.e_2 descriptor = getDescriptor();
        vb.h_2 classDescriptor = descriptor instanceof vb.h_2 ? (vb.h_2) descriptor : null;
        if (classDescriptor != null) {
            // Only a vb.h_2 descriptor can yield a property, fetched for id from classDescriptor.D
            // with eb.k_2.j; a miss or any other descriptor type returns null.
            bb.i0 property = (bb.i0) b3.f_2.z(classDescriptor.D, eb.k_2.j, id);
            if (property != null) {
                nl context = classDescriptor.K;
                return (ea.j0_2) w1_2.f(jClass, property, (db.g_2) context.c, (db.h_2) context.e, classDescriptor.E, u_2.A);
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object other) {
        // Any object that is not a KClassImpl is unequal, and hashCode hashes the same c5.b_2.m
        // value.
        return (other instanceof KClassImpl) && c5.b_2.m(this).equals(c5.b_2.m((v9.d_2) other));
    }

    @Override
    public final int hashCode() {
        return c5.b_2.m(this).hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        gb.b_2 classId = getClassId();
        gb.c_2 packageFqName = classId.a;
        String packagePrefix;
        // A root package adds no prefix. For example, package a.b with name Outer.Inner prints
        // "class a.b.Outer$Inner".
        if (packageFqName.a.c()) {
            packagePrefix = "";
        } else {
            packagePrefix = a0.f_2.o(new StringBuilder(), packageFqName.a.a, '.');
        }
        StringBuilder outer = stringBuilder.append("class ");
        String normalizedName = packagePrefix + classId.b.a.a.replace('.', '$');
        outer.append(normalizedName);
        return stringBuilder.toString();
    }

    public final ma.c1_2 getModality() {
        try {
            // A modality from data that ma.n_2.b.q maps to a non-null value takes precedence over
            // reflection.
            ma.m0_2 protoModality = (ma.m0_2) ((b9.d_2) ((y_2) ((b9.d_2) data).getValue()).c).getValue();
            if (protoModality != null) {
                ma.c1_2 modality = (ma.c1_2) ma.n_2.b.q(protoModality);
                if (modality != null) {
                    return modality;
                }
            }
            // Annotation and enum classes always report FINAL when data gives no modality.
            if (jClass.isAnnotation()) {
                return ma.c1_2.FINAL;
            }
            if (!jClass.isEnum()) {
                // The four Method handles are looked up once and cached in t2.s_2.a_3. If any of
                // them is missing, all four are stored as null and isSealed is skipped.
                b3.n_2 kotlinClassInfo = t2.s_2.a_3;
                if (kotlinClassInfo == null) {
                    try {
                        kotlinClassInfo = new b3.n_2(Class.class.getMethod("isSealed", new Class[0]), Class.class.getMethod("getPermittedSubclasses", new Class[0]), Class.class.getMethod("isRecord", new Class[0]), Class.class.getMethod("getRecordComponents", new Class[0]));
                    } catch (NoSuchMethodException ex) {
                        kotlinClassInfo = new b3.n_2(null, null, null, null);
                    }
                    t2.s_2.a_3 = kotlinClassInfo;
                }
                Method isSealedMethod = (Method) kotlinClassInfo.z;
                Boolean isSealed = isSealedMethod != null ? (Boolean) isSealedMethod.invoke(jClass, new Object[0]) : null;
                if (p9.e_2.a(isSealed, Boolean.TRUE)) {
                    return ma.c1_2.SEALED;
                }
                // Sealed is checked first, so a sealed abstract class reports SEALED; any class
                // neither abstract nor final is OPEN.
                if (Modifier.isAbstract(jClass.getModifiers())) {
                    return ma.c1_2.ABSTRACT;
                }
                return !Modifier.isFinal(jClass.getModifiers()) ? ma.c1_2.OPEN : ma.c1_2.FINAL;
            }
            return ma.c1_2.FINAL;
        } catch (Throwable thrown) {
            // Exceptions thrown by invoke leave unchecked through rethrow$.
            throw rethrow$(thrown);
        }
    }

    @Override
    public final boolean j() {
        // Without modality data, j holds only for a declared member class that is not static;
        // otherwise ma.n_2.d.e decides.
        ma.m0_2 modality = (ma.m0_2) ((b9.d_2) ((y_2) ((b9.d_2) data).getValue()).c).getValue();
        if (modality == null) {
            return jClass.getDeclaringClass() != null && !Modifier.isStatic(jClass.getModifiers());
        }
        if (!ma.n_2.d.e(modality)) {
            return false;
        }
        return true;
    }

    /**
     * s and p each call getModality again, including any reflection, on every call.
     */
    @Override
    public final boolean s() {
        return getModality() == ma.c1_2.ABSTRACT;
    }

    @Override
    public final boolean p() {
        return getModality() == ma.c1_2.SEALED;
    }

    @Override
    public final boolean i() {
        // A null modality entry gives false; otherwise ma.n_2.e.e decides.
        ma.m0_2 isValue$delegate = (ma.m0_2) ((b9.d_2) ((y_2) ((b9.d_2) data).getValue()).c).getValue();
        if (isValue$delegate == null || !ma.n_2.e.e(isValue$delegate)) {
            return false;
        }
        return true;
    }

    public final ea.e_2 getDescriptor() {
        return ((y_2) ((b9.d_2) data).getValue()).a();
    }

    @Override
    public final Collection r() {
        ea.e_2 descriptor = getDescriptor();
        // Descriptors whose f0() is 2 or 6 report c9.v_2.z instead of their A() collection.
        if (descriptor.f0() != 2 && descriptor.f0() != 6) {
            return descriptor.A();
        }
        return c9.v_2.z;
    }

    @Override
    public final String m() {
        return (String) ((y_2) ((b9.d_2) data).getValue()).e.c();
    }

    @Override
    public final String e() {
        return (String) ((y_2) ((b9.d_2) data).getValue()).f.c();
    }

    @Override
    public final Object n() {
        return ((b9.d_2) ((y_2) ((b9.d_2) data).getValue()).h).getValue();
    }

    @Override
    public final boolean t(androidx.lifecycle.x0_2 obj) {
        // Classes found in ka.c_2.d are tested by p9.v_2.e with the stored number. Otherwise
        // ka.c_2.c may give a substitute Class for isInstance, and on a miss jClass itself is
        // used.
        Integer num = (Integer) ka.c_2.d.get(this.jClass);
        if (num != null) {
            return p9.v_2.e(num.intValue(), obj);
        }
        Class cls = (Class) ka.c_2.c.get(this.jClass);
        if (cls == null) {
            cls = this.jClass;
        }
        return cls.isInstance(obj);
    }

    @Override
    public final Collection u(gb.e_2 name) {
        // Joins the named results of the descriptor's o().U() scope and its Q() scope through
        // c9.p_2.F0, both queried with FROM_REFLECTION.
        qb.o_2 memberScope = getDescriptor().o().U();
        la.b_2 from = la.b_2.FROM_REFLECTION;
        return c9.p_2.F0(memberScope.e(name, from), getDescriptor().Q().e(name, from));
    }

    @Override
    public final Collection y(gb.e_2 name) {
        // Same join as u, but it queries each scope with a instead of e.
        qb.o_2 memberScope = getDescriptor().o().U();
        la.b_2 from = la.b_2.FROM_REFLECTION;
        return c9.p_2.F0(memberScope.a(name, from), getDescriptor().Q().a(name, from));
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable unchanged.
        throw (T) thrown;
    }
}
