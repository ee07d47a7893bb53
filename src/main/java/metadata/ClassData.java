/*
 * Immutable holder for a name resolver, a class proto, a metadata version and a source element.
 * Equality is by value over all four fields.
 */
package metadata;

import ea.l0_2;

public final class ClassData {
   public final db.g_2 nameResolver;
   public final bb.k_2 classProto;
   public final db.a_2 metadataVersion;
   public final l0_2 sourceElement;

   public ClassData(db.g_2 nameResolver, bb.k_2 classProto, db.a_2 metadataVersion, l0_2 sourceElement) {
      this.nameResolver = nameResolver;
      this.classProto = classProto;
      this.metadataVersion = metadataVersion;
      this.sourceElement = sourceElement;
   }

   /**
    * Stops at the first field that differs, comparing the fields in declaration order through
    * p9.e_2.a.
    */
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ClassData)) {
         return false;
      } else {
         ClassData it = (ClassData)other;
         if (!p9.e_2.a(this.nameResolver, it.nameResolver)) {
            return false;
         } else if (!p9.e_2.a(this.classProto, it.classProto)) {
            return false;
         } else if (!p9.e_2.a(this.metadataVersion, it.metadataVersion)) {
            return false;
         } else {
            return p9.e_2.a(this.sourceElement, it.sourceElement);
         }
      }
   }

   /**
    * Calls hashCode on every field directly, so all four fields must be non-null whenever the
    * object is hashed. The four hashes are folded with multiplier 31, in the same order that
    * equals uses.
    */
   @Override
   public final int hashCode() {
      int result = this.nameResolver.hashCode();
      result = 31 * result + this.classProto.hashCode();
      result = 31 * result + this.metadataVersion.hashCode();
      return 31 * result + this.sourceElement.hashCode();
   }

   @Override
   public final String toString() {
      return "ClassData(nameResolver="
         + this.nameResolver
         + ", classProto="
         + this.classProto
         + ", metadataVersion="
         + this.metadataVersion
         + ", sourceElement="
         + this.sourceElement
         + ")";
   }
}
