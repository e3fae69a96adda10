/*
 * Holds four setup flags as an immutable value, with equality, hashing and text form built from
 * all four fields.
 */
package unnamed;

public final class SetupStatus {
    public final boolean dpi;
    public final boolean accessibility;
    public final boolean battery;
    public final boolean cloud;

    public SetupStatus(boolean dpi, boolean accessibility, boolean battery, boolean cloud) {
        this.dpi = dpi;
        this.accessibility = accessibility;
        this.battery = battery;
        this.cloud = cloud;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof SetupStatus) && this.dpi == ((SetupStatus) obj).dpi && this.accessibility == ((SetupStatus) obj).accessibility && this.battery == ((SetupStatus) obj).battery && this.cloud == ((SetupStatus) obj).cloud;
        }
        return true;
    }

    public final int hashCode() {
        // Folds the fields with the multiplier 31 in the order dpi, accessibility, battery, cloud;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so equal statuses hash alike.
        return Boolean.hashCode(this.cloud) + (((((Boolean.hashCode(this.dpi) * 31) + Boolean.hashCode(this.accessibility)) * 31) + Boolean.hashCode(this.battery)) * 31);
    }

    public final String toString() {
        return "SetupStatus(dpi=" + this.dpi + ", accessibility=" + this.accessibility + ", battery=" + this.battery + ", cloud=" + this.cloud + ")";
    }
}
