/*
 * Sorts ApplicationInfo objects by the label each one loads through the owning ApkImporter's
 * packageManager. Labels are compared with String.compareTo, so the order is case-sensitive and
 * follows UTF-16 code unit order.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator {
    public final ApkImporter owner;

    public AppLabelComparator(ApkImporter apkImporter) {
        this.owner = apkImporter;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        PackageItemInfo applicationInfo = (ApplicationInfo) first;
        ApkImporter apkImporter = this.owner;
        String firstLabel = applicationInfo.loadLabel(apkImporter.packageManager).toString();
        String secondLabel = ((ApplicationInfo) second).loadLabel(apkImporter.packageManager).toString();
        // Labels are loaded again on every call, so each comparison during a sort costs two
        // loadLabel calls.
        return firstLabel == null ? secondLabel == null ? 0 : -1 : secondLabel == null ? 1 : firstLabel.compareTo(secondLabel);
    }
}
