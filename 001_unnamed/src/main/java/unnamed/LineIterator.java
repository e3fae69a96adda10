/*
 * Lazily splits a string into lines, treating \n, \r and \r\n as breaks that are left out of each
 * line. hasNext() scans for the next break and caches the line end and the separator length.
 * next() consumes that cache and advances position. state 0 means not yet scanned, 1 means a line
 * is ready, and 2 means finished.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    public final String text;
    public int state;
    public int position;
    public int lineEnd;
    public int nextStart;

    public LineIterator(String text) {
        this.text = text;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        int currentState = this.state;
        if (currentState != 0) {
            return currentState == 1;
        }
        // A negative nextStart marks that the last line was returned. Because only this marker
        // ends iteration, empty text yields one empty line, and text ending in a break yields a
        // trailing empty line.
        if (this.nextStart < 0) {
            this.state = 2;
            return false;
        }
        int index = this.position;
        String string = this.text;
        int length = string.length();
        // 换行符长度，-1 表示已到文本末尾
        int separatorLength = 2;
        while (true) {
            if (index >= string.length()) {
                separatorLength = -1;
                break;
            }
            char charAt = string.charAt(index);
            if (charAt == '\n' || charAt == '\r') {
                // Only \r followed by \n keeps the length 2. For example, with "a\r\nb" the first
                // scan stops at index 1, giving "a" and position 3. The next scan reaches the end,
                // giving "b" and the -1 marker.
                if (charAt != '\r' || index + 1 >= string.length() || string.charAt(index + 1) != '\n') {
                    separatorLength = 1;
                }
                length = index;
                break;
            } else {
                index++;
            }
        }
        this.state = 1;
        this.nextStart = separatorLength;
        this.lineEnd = length;
        return true;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            this.state = 0;
            int end = this.lineEnd;
            int start = this.position;
            this.position = this.nextStart + end;
            return this.text.subSequence(start, end).toString();
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
