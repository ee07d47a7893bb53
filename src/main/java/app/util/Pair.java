package app.util;

public final class Pair {
  
  public final Object first;
  
  public final Object second;
  
  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
  
  @Override
  public final boolean equals(Object o) {
    if (this == o)
      return true; 
    Class c = (o != null) ? o.getClass() : null;
    // Null or any other class is never equal.
    if (!Pair.class.equals(c))
      return false; 
    Pair pair = (Pair)o;
    return p9.DrawableUtils.areEqual(this.first, pair.first) && p9.DrawableUtils.areEqual(this.second, pair.second);
  }
  
  @Override
  public final int hashCode() {
    // hashCode always throws, so a Pair must never be used as a HashMap key or in a HashSet.
    throw new b9.HashUnsupported(0);
  }
  
  @Override
  public final String toString() {
    return this.first + ", " + this.second;
  }
}
