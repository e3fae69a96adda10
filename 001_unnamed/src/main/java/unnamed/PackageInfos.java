/*
 * Looks up this app's own PackageInfo through the PackageInfoFlags overload, with no extra flags.
 * A missing package shows up as NameNotFoundException.
 */
package unnamed;

public abstract class PackageInfos {
    public static android.content.pm.PackageInfo getOwnPackageInfo(android.content.pm.PackageManager packageManager, android.content.Context context) throws android.content.pm.PackageManager.NameNotFoundException {
        android.content.pm.PackageManager.PackageInfoFlags noFlags=android.content.pm.PackageManager.PackageInfoFlags.of(0L);
        return packageManager.getPackageInfo(context.getPackageName(), noFlags);
    }

}
