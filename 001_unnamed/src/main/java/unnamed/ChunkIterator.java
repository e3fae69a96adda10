/*
 * Iterator over byte[] chunks driven by an EventSource: hasNext resumes the stored source until a
 * chunk is ready or iteration ends. The source is taken and cleared before each resume. The state
 * field tells whether next can return a chunk, iteration has finished, or a step has failed.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ChunkIterator implements Iterator, EventSource {
    // 0: not ready, 3: chunk ready, 4: done, 5: failed
    public int state;
    public byte[] chunk;
    public EventSource source;

    /**
     * Builds the error for a call made when no chunk is available: NoSuchElementException when
     * done, otherwise an IllegalStateException for failure or an unexpected state.
     */
    public final RuntimeException stateError() {
        int state = this.state;
        if (state != 4) {
            if (state != 5) {
                return new IllegalStateException("Unexpected state of the iterator: " + this.state);
            }
            return new IllegalStateException("Iterator has failed.");
        }
        return new NoSuchElementException();
    }

    @Override
    public final EmptyContext getSession() {
        return EmptyContext.EMPTY;
    }

    @Override
    public final void onEvent(Object o) {
        // Marks iteration done only after AppUtils.throwOnFailure has accepted the result.
        AppUtils.throwOnFailure(o);
        state = 4;
    }

    @Override
    public final boolean hasNext() {
        while (true) {
            int state = this.state;
            if (state != 0) {
                if (state == 1) {
                    throw null;
                }
                if (state != 2 && state != 3) {
                    if (state != 4) {
                        throw stateError();
                    }
                    return false;
                }
                return true;
            }
            // The state is set to failed before resuming. If the step throws, or returns without
            // producing a chunk or finishing, the next loop pass reports the iterator as failed.
            this.state = 5;
            EventSource step = this.source;
            this.source = null;
            step.onEvent(UnitValue.INSTANCE);
        }
    }

    @Override
    public final Object next() {
        int state = this.state;
        if (state != 0 && state != 1) {
            if (state == 2) {
                this.state = 1;
                throw null;
            }
            if (state != 3) {
                throw stateError();
            }
            // Resets to not-ready and drops the chunk reference, so the next hasNext resumes the
            // source.
            this.state = 0;
            byte[] result = this.chunk;
            this.chunk = null;
            return result;
        }
        // In the not-ready state hasNext first produces a chunk, then the recursive call returns
        // it.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
