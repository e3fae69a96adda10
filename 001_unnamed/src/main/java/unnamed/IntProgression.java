/*
 * Arithmetic progression of ints from first toward last in steps of step, iterated through
 * IntProgressionIterator. The constructor rejects a zero step and a step of Int.MIN_VALUE. It then
 * moves the end bound to the last value actually reached from first, so a non-empty progression
 * always ends exactly on last. Empty progressions compare equal to one another and share a single
 * hash.
 */
package unnamed;

import java.util.Iterator;

public final class IntProgression implements Iterable {
   public final int first;
   public final int last;
   public final int step;
   /**
    * First 1 and last 0 with step 1 make isEmpty true.
    */
   public static final IntProgression EMPTY = new IntProgression(1, 0, 1);

   public IntProgression(int start, int endInclusive, int step) {
      this.first = start;
      if (step == 0) {
         ErrorThrower.throwIllegalArgument("Step must be non-zero.");
      } else if (step == Integer.MIN_VALUE) {
         ErrorThrower.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      }

      // Align the last element so that it is reachable from the first one with the given step
      if (step > 0) {
         // When first is not below the end, the bound is kept as given. With first above the end,
         // isEmpty then reports the progression as empty.
         if (this.first < endInclusive) {
            // Example: first 1, end 10, step 3 gives endMod 1, startMod 1 and diffMod 0, so last
            // stays 10 (1, 4, 7, 10). With end 9, endMod is 0 and diffMod is (0 - 1) mod 3 = 2, so
            // last becomes 7.
            int endMod = endInclusive % step;
            // Java's % keeps the sign of the dividend, so a negative remainder is shifted into the
            // range 0 to step - 1.
            if (endMod < 0) {
               endMod += step;
            }

            int startMod = this.first % step;
            if (startMod < 0) {
               startMod += step;
            }

            int diff = endMod - startMod;
            int diffMod = diff % step;
            if (diffMod < 0) {
               diffMod += step;
            }

            endInclusive -= diffMod;
         }
      } else if (step < 0) {
         if (this.first > endInclusive) {
            // Negating is safe because Int.MIN_VALUE was rejected. Example: first 10, end 1, step
            // -4 gives startMod 2, endMod 1 and diffMod 1, so last becomes 2 (10, 6, 2).
            int clearStep = -step;
            int startMod = this.first % clearStep;
            if (startMod < 0) {
               startMod += clearStep;
            }

            int endMod = endInclusive % clearStep;
            if (endMod < 0) {
               endMod += clearStep;
            }

            int diff = startMod - endMod;
            int diffMod = diff % clearStep;
            if (diffMod < 0) {
               diffMod += clearStep;
            }

            endInclusive += diffMod;
         }
      } else {
         ErrorThrower.throwIllegalArgument("Step is zero.");
      }
      this.last = endInclusive;
      this.step = step;
   }

   public boolean equals(Object other) {
      if (!(other instanceof IntProgression)) {
         return false;
      } else {
         // Any two empty progressions are equal. Otherwise first, last and step are compared.
         return (
             this.isEmpty() && ((IntProgression) other).isEmpty()) || this.first == ((IntProgression) other).first && this.last == ((IntProgression) other).last && this.step == ((IntProgression) other).step;
      }
   }

   public int hashCode() {
      // Every empty progression hashes to -1, which agrees with equals treating all empties as
      // equal.
      return this.isEmpty() ? -1 : (31 * (31 * this.first + this.last) + this.step);
   }

   public boolean isEmpty() {
      // With a negative step, emptiness means first < last, as in 1 down to 5 with step -1.
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   public String toString() {
      // The step is not printed, so 1..10 with step 3 prints as 1..10.
      return this.first + ".." + this.last;
   }

   public Iterator iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }
}
