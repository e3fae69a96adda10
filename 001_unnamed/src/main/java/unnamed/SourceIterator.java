/*
 * Walks an IndexedMap by position, returning keys when kind is 0 and values for any other kind,
 * and can remove the entry last returned. The size is copied from the map at construction and only
 * this iterator's remove() lowers it.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class SourceIterator implements Iterator {
    public int index;
    public boolean canRemove;
    public int size;
    public int kind;
    public IndexedMap source;

    public SourceIterator(int i) {
        this.size = i;
    }

    public SourceIterator(IndexedMap map, int i) {
        this(map.size);
        this.kind = i;
        switch (i) {
            case 1:
                this.source = map;
                return;
            default:
                this.source = map;
                return;
        }
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = this.index;
        int kind = this.kind;
        IndexedMap map = this.source;
        // Kind 0 reads keyAt(i); any other kind reads valueAt(i).
        Object element = kind != 0 ? map.valueAt(i) : map.keyAt(i);
        this.index++;
        // Set after each next() so that exactly one remove() is allowed per returned element.
        this.canRemove = true;
        return element;
    }

    @Override
    public final void remove() {
        if (this.canRemove) {
            // Index and size both drop by one, so hasNext still compares against the smaller map;
            // for example, with size 5, after next() returns index 2 the index is 3, and remove()
            // takes out entry 2, leaving index 2 and size 4.
            int i = this.index - 1;
            this.index = i;
            int kind = this.kind;
            IndexedMap map = this.source;
            switch (kind) {
                case 0:
                    map.removeAt(i);
                    break;
                default:
                    map.removeAt(i);
                    break;
            }
            this.size--;
            // Cleared so that a second remove() without a new next() reaches the failure call.
            this.canRemove = false;
            return;
        }
        ErrorThrower.fail("Call next() before removing an element.");
    }
}
