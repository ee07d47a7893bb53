package y9;

public abstract class ClassValueSupport {

    public static final int MODE;

    // Checks whether java.lang.ClassValue can be loaded; the outcome is not kept.
    static {
        // MODE is 0 whether or not the class loads.
        MODE = 0;
        Object res;
        try {
            res = Class.forName("java.lang.ClassValue");
        } catch (Throwable exc) {
            // Any Throwable is caught here, so static initialisation never fails because of this
            // lookup.
            res = new b9.h_2(exc);
        }
        if (!(res instanceof b9.h_2)) {
            Class<?> clazz = (Class<?>) res;
            res = Boolean.TRUE;
        }
        Boolean out = (Boolean) ((res instanceof b9.h_2) ? Boolean.FALSE : res);
    }
}
