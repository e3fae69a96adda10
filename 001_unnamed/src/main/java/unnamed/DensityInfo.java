/*
 * Immutable pair of physical and current DPI with value-based equality, hashing and text form.
 */
package unnamed;

public final class DensityInfo {
    public final int currentDpi;
    public final int physicalDpi;

    /**
     * Arguments come physical first, the reverse of the field declaration order.
     */
    public DensityInfo(int physicalDpi, int currentDpi) {
        this.physicalDpi = physicalDpi;
        this.currentDpi = currentDpi;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof DensityInfo)) {
            return false;
        }
        DensityInfo densityInfo = (DensityInfo) object;
        if (this.physicalDpi != densityInfo.physicalDpi) {
            return false;
        }
        return this.currentDpi == densityInfo.currentDpi;
    }

    public int hashCode() {
        // Integer.hashCode returns the value itself, so physical 440 and current 400 hash to
        // 440*31+400 = 14040.
        return (Integer.hashCode(this.physicalDpi) * 31) + Integer.hashCode(this.currentDpi);
    }

    public String toString() {
        return "Density(physical=" + this.physicalDpi + ", current=" + this.currentDpi + ')';
    }
}
