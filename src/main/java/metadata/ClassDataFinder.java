/*
 * Declares a lookup from a class id to its ClassData. The implementation in DelegatingHolder
 * returns null when no fragment has the data.
 */
package metadata;

public interface ClassDataFinder {
   ClassData findClassData(gb.b_2 classId);
}
