/*
 * Wraps a DisplayDensityController so a for-each loop can walk it, handing each new iterator to
 * DelimiterRangeIterator.
 */
package unnamed;

import java.util.Iterator;

public final class CursorIterable implements Iterable {
   public final DisplayDensityController source;

   public CursorIterable(DisplayDensityController source) {
      this.source = source;
   }

   @Override
   public final Iterator iterator() {
      return new DelimiterRangeIterator(source);
   }
}
