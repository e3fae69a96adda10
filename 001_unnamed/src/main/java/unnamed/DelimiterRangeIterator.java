/*
 * Splits the source string into index ranges between delimiter characters and hands them out
 * lazily, one range per next() call. advance() finds the next delimiter, stores the range before
 * it, and moves rangeStart and searchPos past it. hasNext() and next() call advance() only when no
 * range is pending. For "a,b" with ',' it yields 0..0, then 2..2, then stops.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class DelimiterRangeIterator implements Iterator {
    public IntProgression nextRange;
    public final DisplayDensityController input;
    /**
     * Tracks the lookahead: -1 means no range has been computed yet, 1 means nextRange is ready,
     * and 0 means the input is used up.
     */
    public int state;
    public int rangeStart;
    public int searchPos;

    public DelimiterRangeIterator(DisplayDensityController source) {
        this.input = source;
        this.state = -1;
        // coerceIn(0, 0, length) is 0 for any string, so scanning always starts at the first
        // character.
        this.rangeStart = this.searchPos = AppUtils.coerceIn(0, 0, ((String) source.context).length());
    }

    // Finds the next delimiter and records the range preceding it
    public final void advance() {
        Pair pair;
        int nextStart;
        IntProgression intProgression;
        DisplayDensityController displayDensityController = this.input;
        int i = this.searchPos;
        // A negative searchPos is set after the final range has been produced, so this ends
        // iteration.
        if (i < 0) {
            this.state = 0;
            this.nextRange = null;
            return;
        }
        String str = (String) displayDensityController.context;
        int length = str.length();
        int i2 = this.rangeStart;
        if (i > length) {
            this.nextRange = new IntProgression(i2, str.length() - 1, 1);
            this.searchPos = -1;
        } else {
            // Looks for the first occurrence of any delimiter char at or after searchPos. When
            // none is left, the remaining text from rangeStart to the last index becomes the final
            // range.
            int index = StringUtils.indexOfAny(str, (char[]) ((ServiceErrorHandler) displayDensityController.serviceProvider).service, this.searchPos, false);
            Pair pair2 = index < 0 ? null : new Pair(Integer.valueOf(index), 1);
            if (pair2 == null) {
                this.nextRange = new IntProgression(i2, str.length() - 1, 1);
                this.searchPos = -1;
            } else {
                pair = pair2;
                int delimiterIndex = ((Number) pair.first).intValue();
                int delimiterLength = ((Number) pair.second).intValue();
                if (delimiterIndex <= Integer.MIN_VALUE) {
                    intProgression = IntProgression.EMPTY;
                } else {
                    intProgression = new IntProgression(this.rangeStart, delimiterIndex - 1, 1);
                }
                this.nextRange = intProgression;
                nextStart = delimiterIndex + delimiterLength;
                this.rangeStart = nextStart;
                // With delimiters of length 1 the next search begins right after the delimiter.
                // For "a," the second range is 2..1, an empty range for the trailing part.
                this.searchPos = nextStart + (delimiterLength != 0 ? 0 : 1);
            }
        }
        this.state = 1;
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
        // Returning the range clears the lookahead, so a second next() computes a fresh range
        // instead of repeating this one.
        if (this.state != 0) {
            IntProgression intProgression = this.nextRange;
            this.nextRange = null;
            this.state = -1;
            return intProgression;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
