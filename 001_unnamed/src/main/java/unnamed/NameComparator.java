/*
 * Orders DpiRule objects by label. A null label sorts before any non-null label, and two nulls
 * compare equal.
 */
package unnamed;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        Comparable label = ((DpiRule) left).label;
        String otherLabel = ((DpiRule) right).label;
        return label == null ? otherLabel == null ? 0 : -1 : otherLabel == null ? 1 : label.compareTo(otherLabel);
    }
}
