package unnamed;

import java.util.Comparator;

/**
 * Orders DpiRules by label. Null labels sort first, and two nulls are equal.
 */
public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        Comparable label = ((DpiRule) obj).label;
        String otherLabel = ((DpiRule) obj2).label;
        return label == null ? otherLabel == null ? 0 : -1 : otherLabel == null ? 1 : label.compareTo(otherLabel);
    }
}
