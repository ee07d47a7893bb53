/*
 * Pairs a class id with its data, but equality and hashing use only the id. Two keys with the same
 * id and different data are therefore equal.
 */
package metadata;

public final class ClassIdKey {
   public final gb.b_2 classId;
   public final ClassData classData;

   public ClassIdKey(gb.b_2 classId, ClassData classData) {
      this.classId = classId;
      this.classData = classData;
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof ClassIdKey && p9.e_2.a(this.classId, ((ClassIdKey)other).classId);
   }

   @Override
   public final int hashCode() {
      return this.classId.hashCode();
   }
}
