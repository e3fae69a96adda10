/*
 * Read-only iterator that walks the RecordList held by a SequenceIterable and passes each element
 * through that iterable's Transformer as it is returned.
 */
package unnamed;

import java.util.Iterator;

public final class MappedIterator implements Iterator {
   public final SequenceIterable iterable;
   public final Iterator delegate;

   public MappedIterator(SequenceIterable iterable) {
      this.iterable = iterable;
      // source is cast to RecordList when the iterator is built, so a source of any other type
      // fails here rather than during iteration.
      delegate = ((RecordList) iterable.source).iterator();
   }

   public boolean hasNext() {
      return delegate.hasNext();
   }

   public Object next() {
      // The transform is applied lazily, once per call to next.
      return ((Transformer) iterable.transform).transform(delegate.next());
   }

   public void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
