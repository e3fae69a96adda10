/*
 * Presents an IndexedMap as a java.util.Set that reads and writes through to the map. Membership
 * tests use containsKey and indexOf, removals go through removeAt or removeKey, and adding throws.
 * Iteration, toArray, hashCode and retainAll read entries by position with valueAt, so every
 * method depends on the map's size field and its positional access.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class ArrayMapKeySet implements Set {
    /**
     * Not copied: every change made through this set alters the map itself, and changes to the map
     * show up here.
     */
    public final IndexedMap backing;

    public ArrayMapKeySet(IndexedMap backing) {
        this.backing = backing;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean add(Object element) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean addAll(Collection elements) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final void clear() {
        this.backing.clear();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean contains(Object element) {
        return this.backing.containsKey(element);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean containsAll(Collection elements) {
        // Stops at the first element the map lacks; an empty collection returns true.
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            if (!this.backing.containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof Set) {
            Set other = (Set) object;
            try {
                // Equal size plus containment of every element of the other set means equality. A
                // NullPointerException or ClassCastException raised while checking turns into
                // false rather than escaping.
                if (this.backing.size == other.size()) {
                    if (containsAll(other)) {
                        return true;
                    }
                }
                return false;
            } catch (NullPointerException e) {
                return false;
            } catch (ClassCastException e2) {
                return false;
            }
        } else {
            return false;
        }
    }

    public final int hashCode() {
        IndexedMap map = this.backing;
        int result = 0;
        // Sums element hash codes, with null counting as 0, as the Set contract requires, so it
        // matches any other Set holding the same elements; e.g. elements hashing to 3 and 5 give
        // 8.
        for (int i = map.size - 1; i >= 0; i--) {
            Object valueAt = map.valueAt(i);
            result += valueAt == null ? 0 : valueAt.hashCode();
        }
        return result;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean isEmpty() {
        return this.backing.isEmpty();
    }

    @Override // java.util.Set, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        return new IndexedIterator(this.backing, 0);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean remove(Object element) {
        IndexedMap map = this.backing;
        // A negative index means the element is absent, so nothing changes and false is returned.
        int indexOf = map.indexOf(element);
        if (indexOf < 0) {
            return false;
        }
        map.removeAt(indexOf);
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean removeAll(Collection elements) {
        IndexedMap map = this.backing;
        // A change is detected by comparing sizes, so absent elements cost nothing and duplicates
        // in the argument are harmless.
        int oldSize = map.size;
        Iterator it = elements.iterator();
        while (it.hasNext()) {
            map.removeKey(it.next());
        }
        return oldSize != map.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean retainAll(Collection elements) {
        IndexedMap map = this.backing;
        int oldSize = map.size;
        // Walks backwards so that removeAt, which shifts later entries down, never moves an entry
        // that is still to be checked.
        for (int i = oldSize - 1; i >= 0; i--) {
            if (!elements.contains(map.valueAt(i))) {
                map.removeAt(i);
            }
        }
        return oldSize != map.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final int size() {
        return this.backing.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray() {
        IndexedMap map = this.backing;
        int i = map.size;
        Object[] objectArray = new Object[i];
        for (int i2 = 0; i2 < i; i2++) {
            objectArray[i2] = map.valueAt(i2);
        }
        return objectArray;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray(Object[] array) {
        Object[] result;
        IndexedMap map = this.backing;
        int N = map.size;
        // As Collection.toArray requires, a too-small array is replaced by a new one of the same
        // component type; e.g. a String[0] with 3 entries yields a new String[3].
        if (array.length < N) {
            result = (Object[]) Array.newInstance(array.getClass().getComponentType(), N);
        } else {
            result = array;
        }
        for (int i = 0; i < N; i++) {
            result[i] = map.valueAt(i);
        }
        // A larger array gets null right after the last element so callers can find the end; slots
        // beyond that keep their old contents.
        if (result.length > N) {
            result[N] = null;
        }
        return result;
    }
}
