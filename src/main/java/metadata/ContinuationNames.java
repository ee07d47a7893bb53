/*
 * Keeps the fully qualified name of the experimental coroutine continuation type as a shared
 * constant.
 */
package metadata;

public abstract class ContinuationNames {
   public static final gb.c_2 CONTINUATION_CLASS_ID = new gb.c_2("kotlin.coroutines.experimental.Continuation");
}
