/*
 * Lazy iterator that splits the source string of a SequenceIterable into the ranges between
 * matches found by its AuthRequestAdapter transform. hasNext and next call calcNext only when
 * nextState is -1, meaning not yet computed. calcNext sets nextState to 1 with a range in current,
 * or to 0 when done, and next resets it to -1 after returning the range. Each range runs from
 * nextStart to just before the next match, and a last range covers the rest of the text.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MatchIterator implements Iterator {
    public IntProgression current;
    public final SequenceIterable source;
    public int nextState;
    public int nextStart;
    public int position;

    public MatchIterator(SequenceIterable sequenceIterable) {
        this.source = sequenceIterable;
        this.nextState = -1;
        // coerceIn clamps 0 into [0, length], so both cursors start at the beginning of the text,
        // even for an empty string.
        this.position = this.nextStart = AppUtils.coerceIn(0, 0, ((String) sequenceIterable.source).length());
    }

    public final void calcNext() {
        SequenceIterable sequenceIterable = this.source;
        String text = (String) sequenceIterable.source;
        // position becomes -1 after the tail range has been produced, which marks the iterator as
        // exhausted.
        if (this.position < 0) {
            this.nextState = 0;
            this.current = null;
            return;
        }
        // This is reached when an empty match at the very end steps past the text; the remaining
        // text becomes the last range.
        if (this.position > text.length()) {
            this.current = new IntProgression(this.nextStart, text.length() - 1, 1);
            this.position = -1;
        } else {
            // combine returns the match start and length as a Pair; null is treated as no further
            // match.
            Pair pair = (Pair) ((AuthRequestAdapter) sequenceIterable.transform).combine(text, Integer.valueOf(this.position));
            if (pair == null) {
                this.current = new IntProgression(this.nextStart, text.length() - 1, 1);
                this.position = -1;
            } else {
                int intValue = ((Number) pair.first).intValue();
                int intValue2 = ((Number) pair.second).intValue();
                int start = this.nextStart;
                // For text "a,b" with a one-character match at 1, the range is 0..0 and nextStart
                // and position both become 2.
                this.current = intValue <= Integer.MIN_VALUE ? IntProgression.EMPTY : new IntProgression(start, intValue - 1, 1);
                this.nextStart = intValue + intValue2;
                // An empty match moves one step further so the search cannot stall
                this.position = this.nextStart + (intValue2 == 0 ? 1 : 0);
            }
        }
        this.nextState = 1;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        if (this.nextState == -1) {
            calcNext();
        }
        return this.nextState == 1;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (this.nextState == -1) {
            calcNext();
        }
        if (this.nextState == 0) {
            throw new NoSuchElementException();
        }
        IntProgression range = this.current;
        this.current = null;
        this.nextState = -1;
        return range;
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
