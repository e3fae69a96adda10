/*
 * Walks an IndexedMap by position, returning valueAt in mode 0 and keyAt otherwise, and removes
 * through the map's removeAt. The size is captured at construction and lowered by each remove, so
 * entries that other code adds or removes during iteration are not seen.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexedIterator implements Iterator {
    public boolean canRemove;
    public int index = 0;
    public int mode;
    public IndexedMap owner;
    public int size;

    public IndexedIterator(int size) {
        this.size = size;
    }

    public IndexedIterator(IndexedMap map, int i) {
        this(map.size);
        this.mode = i;
        this.owner = map;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            int i = this.index;
            int i2 = this.mode;
            IndexedMap map = this.owner;
            Object result;
            switch (i2) {
                case 0:
                    result = map.valueAt(i);
                    break;
                default:
                    result = map.keyAt(i);
                    break;
            }
            this.index++;
            this.canRemove = true;
            return result;
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (this.canRemove) {
            // Stepping the index back to the removed position makes the next call return the entry
            // that removeAt shifted into it.
            int i = this.index - 1;
            this.index = i;
            int i2 = this.mode;
            IndexedMap map = this.owner;
            switch (i2) {
                case 0:
                    map.removeAt(i);
                    break;
                default:
                    map.removeAt(i);
                    break;
            }
            this.size--;
            // Clearing the flag allows one remove per next call; a second remove reaches the
            // failure below.
            this.canRemove = false;
            return;
        }
        ErrorThrower.fail("Call next() before removing an element.");
    }
}
