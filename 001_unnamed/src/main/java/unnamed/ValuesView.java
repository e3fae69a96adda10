/*
 * Presents the values of an IndexedMap as a live Collection. Reads, removals and clear go straight
 * to the map, while add and addAll throw UnsupportedOperationException. Bulk operations walk slots
 * by position with valueAt and removeAt, and iteration comes from SourceIterator in mode 1.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesView implements Collection {
    public final IndexedMap map;
    
    public ValuesView(IndexedMap map) {
        this.map = map;
    }
    
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }
    
    public final boolean addAll(Collection elems) {
        throw new UnsupportedOperationException();
    }
    
    public final void clear() {
        map.clear();
    }
    
    public final boolean contains(Object value) {
        // A negative index means no slot holds the value.
        return map.indexOfValue(value) >= 0;
    }
    
    public final boolean containsAll(Collection elements) {
        for (Object e : elements) {
            if (!contains(e)) {
                return false;
            }
        }
        return true;
    }
    
    public final boolean isEmpty() {
        return map.isEmpty();
    }
    
    public final Iterator iterator() {
        return new SourceIterator(map, 1);
    }
    
    public final boolean remove(Object element) {
        // Removes only the single slot that indexOfValue reports, so a value stored under several
        // keys loses one entry per call.
        int i = map.indexOfValue(element);
        if (i >= 0) {
            map.removeAt(i);
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean removeAll(Collection elements) {
        IndexedMap map = this.map;
        int cs = map.count;
        int index = 0;
        boolean h = false;
        while (index < cs) {
            if (elements.contains(map.valueAt(index))) {
                map.removeAt(index);
                // Stepping index back makes the loop re-check this slot, which after removeAt
                // holds the following value, and the bound shrinks with the map. For values a, b,
                // c with elements a and b, slot 0 is checked three times and c ends up alone at
                // slot 0.
                index--;
                cs--;
                h = true;
            }
            index += 1;
        }
        return h;
    }
    
    public final boolean retainAll(Collection elements) {
        IndexedMap map = this.map;
        int cs = map.count;
        int index = 0;
        boolean h = false;
        while (index < cs) {
            // Uses the same slot re-check as removeAll, with the test inverted so only values
            // contained in elements remain.
            if (!elements.contains(map.valueAt(index))) {
                map.removeAt(index);
                index--;
                cs--;
                h = true;
            }
            index += 1;
        }
        return h;
    }
    
    public final int size() {
        return map.count;
    }
    
    public final Object[] toArray() {
        IndexedMap map = this.map;
        int length = map.count;
        Object[] result = new Object[length];
        for (int i = 0; i < length; i++) {
            result[i] = map.valueAt(i);
        }
        return result;
    }
    
    public final Object[] toArray(Object[] discard) {
        IndexedMap map = this.map;
        int size = map.count;
        // An array that is too small is replaced by a new one of the same component type, sized
        // exactly to count.
        if (discard.length < size) {
            discard = (Object[])Array.newInstance(discard.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) {
            discard[i] = map.valueAt(i);
        }
        // When the array is longer, the slot just after the last value is set to null as
        // Collection.toArray specifies, marking the end; later slots keep their old contents.
        if (discard.length > size) {
            discard[size] = null;
        }
        return discard;
    }
}
