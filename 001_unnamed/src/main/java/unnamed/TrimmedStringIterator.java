package unnamed;

import java.util.Iterator;

/**
 * Read-only iterator over the strings in an ApiClient's payload, returning each with
 * StringUtils.trim applied and refusing removal.
 */
public final class TrimmedStringIterator implements Iterator {
    public final Iterator delegate;

    public TrimmedStringIterator(ApiClient client) {
        // The payload must itself be an ApiClient; its iterator is taken once, at construction.
        this.delegate = ((ApiClient) client.payload).iterator();
    }

    @Override
    public final boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    public final Object next() {
        String item = (String) this.delegate.next();
        // A null element fails here, before trimming.
        item.getClass();
        return StringUtils.trim(item).toString();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
