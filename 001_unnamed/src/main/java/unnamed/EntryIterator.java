/*
 * Walks an IndexedMap by position and returns itself from next, so one object serves as both the
 * iterator and the current Map.Entry. index is the slot last returned, last is the highest slot
 * still to visit, and valid is true only between next and remove. Entry methods read the map at
 * index on every call, so a kept entry reflects whatever now sits at that slot. Calling them after
 * remove or before next raises IllegalStateException through ErrorThrower.fail.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator implements Iterator, Map.Entry {
    public final IndexedMap map;

    /**
     * Starts at -1 so the first call to next moves to slot 0.
     */
    public int index = -1;

    /**
     * Copied from count at construction; only this iterator's remove lowers it, so changes made to
     * the map by other paths are not seen.
     */
    public int last;

    public boolean valid;

    public EntryIterator(IndexedMap map) {
        this.map = map;
        last = map.count - 1;
    }

    @Override
    public final boolean equals(Object other) {
        if (valid) {
            if (other instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry)other;
                // Equal only when both key and value match the entry at the current slot,
                // following the Map.Entry contract.
                if (AppUtils.areEqual(entry.getKey(), map.keyAt(index)) && AppUtils.areEqual(entry.getValue(), map.valueAt(index))) {
                    return true;
                }
            }
            return false;
        }
        else {
            ErrorThrower.fail("This container does not support retaining Map.Entry objects");
            return false;
        }
    }

    @Override
    public final Object getKey() {
        if (valid) {
            return map.keyAt(index);
        }
        else {
            ErrorThrower.fail("This container does not support retaining Map.Entry objects");
            return null;
        }
    }

    @Override
    public final Object getValue() {
        if (valid) {
            return map.valueAt(index);
        }
        else {
            ErrorThrower.fail("This container does not support retaining Map.Entry objects");
            return null;
        }
    }

    @Override
    public final boolean hasNext() {
        // With count 3, last is 2 and hasNext is true for index -1, 0 and 1, which allows exactly
        // three calls to next.
        return index < last;
    }

    @Override
    public final int hashCode() {
        if (valid) {
            Object key = map.keyAt(index);
            int kh;
            if (key == null) {
                kh = 0;
            }
            else {
                kh = key.hashCode();
            }
            Object value = map.valueAt(index);
            int vh;
            if (value == null) {
                vh = 0;
            }
            else {
                vh = value.hashCode();
            }
            // Key hash XOR value hash, with null counted as 0, as the Map.Entry contract defines,
            // so equal entries from other maps hash alike.
            return kh ^ vh;
        }
        else {
            ErrorThrower.fail("This container does not support retaining Map.Entry objects");
            return 0;
        }
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index ++;
        valid = true;
        return this;
    }

    @Override
    public final void remove() {
        if (!valid) {
            throw new IllegalStateException();
        }
        // index and last both drop by one: after removing slot 1 of 3, index becomes 0 and last
        // becomes 1, so the next call returns the element that removeAt left in slot 1.
        map.removeAt(index);
        index --;
        last --;
        valid = false;
    }

    @Override
    public final Object setValue(Object value) {
        if (valid) {
            return map.setValueAt(index, value);
        }
        else {
            ErrorThrower.fail("This container does not support retaining Map.Entry objects");
            return null;
        }
    }

    @Override
    public final String toString() {
        // Goes through getKey and getValue, so it also throws when no entry is current.
        return getKey() + "=" + getValue();
    }
}
