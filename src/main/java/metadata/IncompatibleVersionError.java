/*
 * Value record for a version mismatch. It holds the actual, compiler, language and expected
 * versions and a file path, with field-wise equality, hashing and a readable string form.
 */
package metadata;

public final class IncompatibleVersionError {
   public final Object actualVersion;
   public final Object compilerVersion;
   public final Object languageVersion;
   public final db.f_2 expectedVersion;
   public final String filePath;

   /**
    * Stores each argument as given, without null checks. The language version arrives as db.f_2
    * but is kept as Object.
    */
   public IncompatibleVersionError(Object actualVersion, Object compilerVersion, db.f_2 languageVersion, db.f_2 expectedVersion, String filePath) {
      this.actualVersion = actualVersion;
      this.compilerVersion = compilerVersion;
      this.languageVersion = languageVersion;
      this.expectedVersion = expectedVersion;
      this.filePath = filePath;
   }

   /**
    * A reference to the same object returns true at once; otherwise every field must match.
    * actualVersion and expectedVersion are compared with equals directly, so they must be
    * non-null. The other three fields go through p9.e_2.a.
    */
   @Override
   public final boolean equals(Object other) {
      if (this != other) {
         if (!(other instanceof IncompatibleVersionError)) {
            return false;
         }

         IncompatibleVersionError it = (IncompatibleVersionError)other;
         if (!this.actualVersion.equals(it.actualVersion)) {
            return false;
         }

         if (!p9.e_2.a(this.compilerVersion, it.compilerVersion)) {
            return false;
         }

         if (!p9.e_2.a(this.languageVersion, it.languageVersion)) {
            return false;
         }

         if (!this.expectedVersion.equals(it.expectedVersion)) {
            return false;
         }

         if (!p9.e_2.a(this.filePath, it.filePath)) {
            return false;
         }
      }

      return true;
   }

   /**
    * A null compilerVersion or languageVersion contributes 0 to the hash. actualVersion,
    * expectedVersion and filePath are hashed directly and must be non-null.
    */
   @Override
   public final int hashCode() {
      int result = this.actualVersion.hashCode();
      result = 31 * result + (this.compilerVersion == null ? 0 : this.compilerVersion.hashCode());
      result = 31 * result + (this.languageVersion == null ? 0 : this.languageVersion.hashCode());
      result = 31 * result + this.expectedVersion.hashCode();
      return 31 * result + this.filePath.hashCode();
   }

   /**
    * Prints the fields in declaration order under the label IncompatibleVersionErrorData.
    */
   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("IncompatibleVersionErrorData(actualVersion=").append(this.actualVersion);
      builder = builder.append(", compilerVersion=").append(this.compilerVersion).append(", languageVersion=").append(this.languageVersion);
      return builder.append(", expectedVersion=").append(this.expectedVersion).append(", filePath=").append(this.filePath).append(')').toString();
   }
}
