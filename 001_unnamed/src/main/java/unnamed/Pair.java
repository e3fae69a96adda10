/*
 * Holds two values as an immutable, serializable pair with value equality and "(first, second)"
 * printing.
 */
package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
   public final Object first;
   public final Object second;

   public Pair(Object first, Object second) {
      this.first = first;
      this.second = second;
   }

   @Override
   public final boolean equals(Object o) {
      if (this != o) {
         if (o instanceof Pair) {
            Pair other = (Pair) o;
            // first may be null and is compared through AppUtils.areEqual, while second is
            // compared with its own equals.
            if (AppUtils.areEqual(first, other.first) && second.equals(other.second)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }

   @Override
   public final int hashCode() {
      Object first = this.first;
      // A null first contributes 0, so Pair(null, x) hashes to x's hash code.
      int result = (first == null ? 0 : first.hashCode()) * 31;
      return second.hashCode() + result;
   }

   @Override
   public final String toString() {
      return "(" + this.first + ", " + this.second + ")";
   }
}
