/*
 * Immutable record of one app's DPI setting, with value equality over all six fields. withDpi
 * copies a record and changes only dpi. resolveLocalPath derives a value from target through a
 * salted hash.
 */
package unnamed;

public final class DpiApp {
    public final String target;
    public final String label;
    public final String sha256;
    public final int dpi;
    public final int launchIcon;
    public final Long crc;

    public DpiApp(String target, String label, String sha256, int dpi, int launchIcon, Long crc) {
        this.target = target;
        this.label = label;
        this.sha256 = sha256;
        this.dpi = dpi;
        this.launchIcon = launchIcon;
        this.crc = crc;
    }

    /**
     * Returns a new instance and leaves the original unchanged; withDpi(app, 320) differs from app
     * only in dpi.
     */
    public static DpiApp withDpi(DpiApp dpiApp, int dpi) {
        return new DpiApp(dpiApp.target, dpiApp.label, dpiApp.sha256, dpi, dpiApp.launchIcon, dpiApp.crc);
    }

    public final String resolveLocalPath() {
        // Its only varying input is target; dpi, label, sha256, launchIcon and crc play no part.
        return SignatureUtils.saltedHash("com.cyvevel.autodpi.dpi.local.p", this.target);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DpiApp)) {
            return false;
        }
        DpiApp dpiApp = (DpiApp) obj;
        // target and sha256 are dereferenced directly, so they must be non-null. label and crc go
        // through AppUtils.areEqual, which matches hashCode treating them as nullable.
        if (!this.target.equals(dpiApp.target) || !AppUtils.areEqual(this.label, dpiApp.label) || !this.sha256.equals(dpiApp.sha256) || this.dpi != dpiApp.dpi || this.launchIcon != dpiApp.launchIcon || !AppUtils.areEqual(this.crc, dpiApp.crc)) {
            return false;
        }
        return true;
    }

    /**
     * Combines fields in the same order equals compares them, and a null label or crc counts as 0.
     */
    public final int hashCode() {
        int hash = this.target.hashCode() * 31;
        hash = ((this.label == null ? 0 : this.label.hashCode()) + hash) * 31;
        hash = (this.sha256.hashCode() + hash) * 31;
        hash = (Integer.hashCode(this.dpi) + hash) * 31;
        hash = (Integer.hashCode(this.launchIcon) + hash) * 31;
        Long crcValue = this.crc;
        return hash + (crcValue == null ? 0 : crcValue.hashCode());
    }

    /**
     * Prints the fields in declaration order; a null label or crc appears as the text null.
     */
    public final String toString() {
        String targetValue = this.target;
        String labelValue = this.label;
        String shaValue = this.sha256;
        int dpiValue = this.dpi;
        int iconValue = this.launchIcon;
        Long crcValue = this.crc;
        StringBuilder sb = new StringBuilder();
        sb.append("DpiApp(target=");
        sb.append(targetValue);
        sb.append(", label=");
        sb.append(labelValue);
        sb.append(", sha256=");
        sb.append(shaValue);
        sb.append(", dpi=");
        sb.append(dpiValue);
        sb.append(", launchIcon=");
        sb.append(iconValue);
        sb.append(", crc=");
        sb.append(crcValue);
        sb.append(')');
        return sb.toString();
    }
}
