/*
 * An immutable two-value holder with value equality: two pairs are equal when both are exactly
 * ValuePair and their first and second values are each equal, with null matching null.
 */
package unnamed;

public final class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Compares exact classes, so only another ValuePair can be equal.
        if (!ValuePair.class.equals(obj.getClass())) return false;

        ValuePair other = (ValuePair) obj;

        if (!(first == null ? (other.first == null) : first.equals(other.first))) {
            return false;
        }
        if (!(second == null ? (other.second == null) : second.equals(other.second))) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = 1;
        Object h1 = first;

        int hashCode = h1 == null ? 0 : h1.hashCode();
        // Folds as 31 * (31 + h(first)) + h(second): hashes 1 and 2 give 32 then 994, and two
        // nulls give 961.
        hash = hashCode + 31 * hash;

        Object h2 = second;
        hash = 31 * hash + (h2 == null ? 0 : h2.hashCode());
        return hash;
    }
}
