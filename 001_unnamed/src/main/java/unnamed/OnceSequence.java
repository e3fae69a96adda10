/*
 * Wraps a sequence so that it can be iterated at most once; the first iterator() call takes it out
 * of an AtomicReference.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements RecordList {
    public final AtomicReference source;

    public OnceSequence(Sequence sequence) {
        source = new AtomicReference(sequence);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet clears the reference in one atomic step, so of two racing callers only one
        // receives the sequence.
        RecordList sequence = (RecordList) source.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        ErrorThrower.fail("This sequence can be consumed only once.");
        return null;
    }
}
