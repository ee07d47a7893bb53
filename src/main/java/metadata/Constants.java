/*
 * Holds one shared i instance, built with argument 5, as a static constant.
 */
package metadata;

public final class Constants {
   public static final i DEFAULT_CACHE = new i(5);
}
