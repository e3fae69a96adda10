/*
 * Identifies a component in another app by package name and class name, plus a display name, as an
 * immutable value. equals and hashCode use all three strings. Two sources that point to the same
 * component but have different display names are therefore not equal.
 */
package unnamed;

public final class CrossAppSource {
    public final String packageName;
    public final String className;
    public final String displayName;

    public CrossAppSource(String packageName, String className, String displayName) {
        this.packageName = packageName;
        this.className = className;
        this.displayName = displayName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof CrossAppSource)) {
                return false;
            }

            CrossAppSource otherSource = (CrossAppSource) other;
            // Each string is compared with equals, so a null field in this object throws
            // NullPointerException here.
            if (!this.packageName.equals(otherSource.packageName)
                    || !this.className.equals(otherSource.className)
                    || !this.displayName.equals(otherSource.displayName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is (packageName*31 + className)*31 + displayName over the string hashes, using
        // the same fields that equals compares.
        int hash = this.packageName.hashCode();
        hash = (hash * 31) + this.className.hashCode();
        hash = (hash * 31) + this.displayName.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        return "CrossAppSource(packageName=" + this.packageName +
                ", className=" + this.className +
                ", displayName=" + this.displayName + ")";
    }
}
