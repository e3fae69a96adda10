/*
 * Lazily filters the source's iterator and yields only the elements for which the source's
 * transformer returns true. hasNext() and next() share one look-ahead slot. The first call after
 * an element is consumed advances to the next match and caches it in nextItem.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator implements Iterator {
    public Object nextItem;
    public final DisplayDensityController source;
    public final Iterator iterator;
    // -1: not yet computed, 0: exhausted, 1: nextItem holds a matching element
    public int state;

    public FilteredIterator(DisplayDensityController source) {
        this.source = source;
        this.iterator = ((IteratorSource) source.context).iterator();
        this.state = -1;
    }

    /**
     * Consumes elements until one matches. Running out of elements sets state 0, and next() throws
     * before it can reset that state, so exhaustion is final.
     */
    public final void advance() {
        while (true) {
            Iterator iterator = this.iterator;
            if (!iterator.hasNext()) {
                break;
            }
            Object item = iterator.next();
            if ((Boolean) ((Transformer) source.serviceProvider).transform(item)) {
                this.nextItem = item;
                this.state = 1;
                return;
            }
        }
        this.state = 0;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            advance();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1) {
            advance();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        // For a source of a, b, c where only b matches: hasNext() skips a and caches b; next()
        // returns b and resets state to -1; the following hasNext() consumes c and reports false.
        Object item = this.nextItem;
        this.nextItem = null;
        this.state = -1;
        return item;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
