package metadata;

/**
 * Property reference whose get returns the outer class id of the given class id. It is exposed as
 * one shared instance with a fixed JVM signature.
 */
public final class OuterClassIdProperty extends p9.l_2 {
   public static final OuterClassIdProperty OUTER_CLASS_ID = new OuterClassIdProperty(gb.b_2.class, "outerClassId", "getOuterClassId()Lorg/jetbrains/kotlin/name/ClassId;", 0);

   @Override
   public final Object get(Object receiver) {
      return ((gb.b_2)receiver).e();
   }

   public OuterClassIdProperty(Class owner, String name, String signature, int flags) {
      super(owner, name, signature, flags);
   }
}
