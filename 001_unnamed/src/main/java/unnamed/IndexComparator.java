/*
 * Comparator that orders three entry types by an integer index. mode chooses the type: 0 for
 * IndexedEntry, 1 for IndexedValue, any other value for IndexedItem.
 */
package unnamed;

import java.util.Comparator;

public final class IndexComparator implements Comparator {
    public final int mode;

    public IndexComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                IndexedEntry indexedEntry = (IndexedEntry) obj;
                IndexedEntry indexedEntry2 = (IndexedEntry) obj2;
                // The sign of the difference gives the order: 2 - 5 = -3 puts the first entry
                // earlier. This holds only while the difference fits in an int.
                return indexedEntry.order.index() - indexedEntry2.order.index();
            case 1:
                return ((IndexedValue) obj).order.index() - ((IndexedValue) obj2).order.index();
            default:
                return ((IndexedItem) obj).index - ((IndexedItem) obj2).index;
        }
    }
}
