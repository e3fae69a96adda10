/*
 * Holds the result of an accepted web APK import: the copied file in the packages directory and
 * its package name. Equality uses both fields, and hashCode is the file's hash times 31 plus the
 * package name's hash, which stays consistent with equals.
 */
package unnamed;

import java.io.File;

public final class WebApk {
    public final File file;
    public final String packageName;

    public WebApk(File file, String packageName) {
        this.file = file;
        this.packageName = packageName;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WebApk) {
                WebApk webApk = (WebApk) obj;
                return this.file.equals(webApk.file) && this.packageName.equals(webApk.packageName);
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.packageName.hashCode() + (this.file.hashCode() * 31);
    }

    public final String toString() {
        return "WebApk(file=" + this.file + ", packageName=" + this.packageName + ")";
    }
}
