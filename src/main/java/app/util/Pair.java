/*
 * Immutable two-value holder with value equality: two pairs are equal when both components are
 * equal, nulls included, and hashCode mixes both, so equal pairs hash alike.
 */
package app.util;

public final class Pair<A, B> {
  
  public final A first;
  
  public final B second;
  
  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }
  
  @Override
  public final boolean equals(Object other) {
    if (this == other)
      return true; 
    Class otherClass = (other != null) ? other.getClass() : null;
    // The classes must match exactly, so null or any other type, kotlin.Pair included, is unequal.
    if (!Pair.class.equals(otherClass))
      return false; 
    Pair pair = (Pair)other;
    return java.util.Objects.equals(this.first, pair.first) && java.util.Objects.equals(this.second, pair.second);
  }
  
  @Override
  public final int hashCode() {
    return java.util.Objects.hash(this.first, this.second);
  }
  
  @Override
  public final String toString() {
    // Example: a pair of 1 and "a" prints as "1, a".
    return this.first + ", " + this.second;
  }
}
