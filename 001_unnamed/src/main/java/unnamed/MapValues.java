/*
 * Presents the values of an IndexedMap as a live Collection. Reads and removals go straight to the
 * map by index, so changes show up in both the map and this view. add and addAll throw
 * UnsupportedOperationException, since a value alone cannot create a map entry.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class MapValues implements Collection {
   public final IndexedMap map;

   @Override
   public final Object[] toArray() {
      IndexedMap map = this.map;
      int size = map.size;
      Object[] values = new Object[size];
      for (int i = 0; i < size; i++) {
         values[i] = map.valueAt(i);
      }
      return values;
   }

   public MapValues(IndexedMap map) {
      this.map = map;
   }

   @Override
   public final boolean add(Object o) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final boolean addAll(Collection collection) {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void clear() {
      map.clear();
   }

   @Override
   public final boolean contains(Object o) {
      return map.indexOfValue(o) >= 0;
   }

   @Override
   public final boolean containsAll(Collection collection) {
      for (Object o : collection) {
         if (!contains(o)) {
            return false;
         }
      }
      return true;
   }

   @Override
   public final boolean isEmpty() {
      return map.isEmpty();
   }

   @Override
   public final Iterator iterator() {
      return new IndexedIterator(map, 1);
   }

   @Override
   public final boolean remove(Object o) {
      IndexedMap map = this.map;
      // Only the entry at the index that indexOfValue reports is removed, so each call removes a
      // single one of several equal values.
      int index = map.indexOfValue(o);
      if (index >= 0) {
         map.removeAt(index);
         return true;
      }
      return false;
   }

   @Override
   public final boolean removeAll(Collection collection) {
      IndexedMap map = this.map;
      int size = map.size;
      boolean changed = false;
      for (int i = 0; i < size; i++) {
         if (collection.contains(map.valueAt(i))) {
            // After removeAt, the next entry takes slot i, so i and size both step back to recheck
            // that slot. Example: values [a, b, c] with a, b to remove: slot 0 loses a, is checked
            // again and loses b, then c stays.
            map.removeAt(i);
            i--;
            size--;
            changed = true;
         }
      }
      return changed;
   }

   @Override
   public final boolean retainAll(Collection collection) {
      IndexedMap map = this.map;
      int size = map.size;
      boolean changed = false;
      for (int i = 0; i < size; i++) {
         if (!collection.contains(map.valueAt(i))) {
            // Uses the same step-back after removal as removeAll, but removes the values the
            // collection does not contain.
            map.removeAt(i);
            i--;
            size--;
            changed = true;
         }
      }
      return changed;
   }

   @Override
   public final int size() {
      return map.size;
   }

   @Override
   public final Object[] toArray(Object[] array) {
      IndexedMap map = this.map;
      int size = map.size;
      // A too-small array is replaced by a new one with the same component type and exactly size
      // slots.
      if (array.length < size) {
         array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
      }
      for (int i = 0; i < size; i++) {
         array[i] = map.valueAt(i);
      }
      if (array.length > size) {
         // A larger array gets null right after the last value, following the Collection.toArray
         // contract.
         array[size] = null;
      }
      return array;
   }
}
