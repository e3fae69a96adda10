package unnamed;

import java.util.Iterator;

/**
 * A range of {@code int} values from {@code first} to {@code last} with a step.
 * It counts as empty when {@code first} lies beyond {@code last} in the step's direction.
 */
public final class IntStepRange implements Iterable {
  public IntStepRange(int start, int endInclusive, int step) {
    if (step == 0) {
      ErrorThrower.throwIllegalArgument("Step must be non-zero.");
      throw null;
    } else if (step == Integer.MIN_VALUE) {
      ErrorThrower.throwIllegalArgument("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
      throw null;
    } else {
      this.first = start;
      if (step > 0) {
        if (start < endInclusive) {
          // Lowers endInclusive to the last value reachable from start. Example: start 1, end 10,
          // step 4 gives (10 mod 4) − (1 mod 4) = 1, so last is 9.
          int rem = endInclusive % step;
          int last = rem >= 0 ? rem : rem + step;
          rem = start % step;
          int first = rem >= 0 ? rem : rem + step;
          rem = last - first;
          last = rem % step;
          int diff = last >= 0 ? last : last + step;
          endInclusive -= diff;
        }
      } else {
        if (step >= 0) {
          ErrorThrower.throwIllegalArgument("Step is zero.");
          throw null;
        }

        // Raises endInclusive to the last value reachable going down. Example: start 10, end 1,
        // step −4 gives (10 mod 4) − (1 mod 4) = 1, so last is 2.
        if (start > endInclusive) {
          int rem = -step;
          int value = start % rem;
          int first = value >= 0 ? value : value + rem;
          value = endInclusive % rem;
          int last = value >= 0 ? value : value + rem;
          value = first - last;
          rem = -step;
          int diff = value % rem;
          diff = diff >= 0 ? diff : diff + rem;
          endInclusive += diff;
        }
      }

      this.last = endInclusive;
      this.step = step;
    }
  }

  @Override
  public final boolean equals(Object other) {
    if (other instanceof IntStepRange) {
      // Two empty ranges are equal whatever their bounds; others compare first, last and step.
      if (!this.isEmpty() || !((IntStepRange) other).isEmpty()) {
        if (this.first != ((IntStepRange) other).first || this.last != ((IntStepRange) other).last || this.step != ((IntStepRange) other).step) {
          return false;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Every empty range hashes to −1, keeping hashCode consistent with equals.
    return this.isEmpty() ? -1 : 31 * (31 * this.first + this.last) + this.step;
  }

  public final boolean isEmpty() {
    return this.step > 0 ? this.first > this.last : this.first < this.last;
  }

  @Override
  public final Iterator iterator() {
    return new IntProgressionIterator(this.first, this.last, this.step);
  }

  @Override
  public final String toString() {
    return this.first + ".." + this.last;
  }

  /**
   * Returns the first element.
   */
  public final int first;

  /**
   * Returns the last element.
   */
  public final int last;

  /**
   * Returns the step for iteration.
   */
  public final int step;

  /** An empty range. */
  public static final IntStepRange EMPTY = new IntStepRange(1, 0, 1);
}
