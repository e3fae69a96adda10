/*
 * Iterates an arithmetic progression from start by step, returning end itself when it is reached.
 * For example, start 1, end 7 and step 3 yield 1, 4 and 7, after which hasNext is false.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
   public final int step;
   public final int end;
   public boolean hasMore;
   public int next;

   public IntProgressionIterator(int start, int end, int step) {
      this.step = step;
      this.end = end;
      boolean nonEmpty;
      if (step > 0) {
         nonEmpty = start <= end;
      } else {
         nonEmpty = start >= end;
      }

      this.hasMore = nonEmpty;
      // When the range is empty, next is set to end, so the first nextInt sees the end with
      // hasMore false and throws NoSuchElementException.
      this.next = nonEmpty ? start : end;
   }

   @Override
   public boolean hasNext() {
      return this.hasMore;
   }

   @Override
   public Object next() {
      return this.nextInt();
   }

   public int nextInt() {
      int value = this.next;
      // Reaching end returns it once and clears hasMore, and any later call throws.
      if (value == this.end) {
         if (!this.hasMore) {
            throw new NoSuchElementException();
         }

         this.hasMore = false;
         return value;
      }

      this.next = value + this.step;
      return value;
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
