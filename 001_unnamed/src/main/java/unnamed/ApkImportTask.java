/*
 * Runs one of two APK imports, chosen by the type passed in. Type 0 hands a content URI to the
 * activity's importer along with the system display density. Any other type copies the picked APK
 * into the packager's directory and validates it. Validation reads the archive's package info and
 * checks the package prefix, the signer hash, the minimum SDK and a guest package name from
 * meta-data; it then requires an embedded source APK under assets. A passing file is returned as a
 * WebApk, and checked exceptions leave call() unchanged through sneakyThrow.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;

import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkImportTask implements ResultReceiver {
    public final int type;
    public final AppDpiActivity activity;
    public final Uri uri;

    public ApkImportTask(AppDpiActivity appDpiActivity, Uri uri, int type) {
        this.type = type;
        this.activity = appDpiActivity;
        this.uri = uri;
    }

    @Override
    public final Object call() {
        try {
            switch (this.type) {
                case 0:
                    AppDpiActivity appDpiActivity = this.activity;
                    Uri uri2 = this.uri;
                    try {
                        ApkImporter apkImporter = appDpiActivity.library;
                        if (apkImporter != null) {
                            // Resources.getSystem() reports the device's system display density,
                            // not a value from this activity's own configuration.
                            return apkImporter.importFromUri(uri2, Resources.getSystem().getDisplayMetrics().densityDpi);
                        }
                        AppUtils.throwUninitialized("library");
                        throw null;
                    } finally {
                        // This runs whether the import returns or throws. A URI under this app's
                        // own ".dpi-files" authority is deleted after use, while URIs from other
                        // apps are left alone. Delete errors are swallowed so they never replace
                        // the import's result or exception.
                        if (AppUtils.areEqual(uri2.getAuthority(), appDpiActivity.getPackageName() + ".dpi-files")) {
                            try {
                                appDpiActivity.getContentResolver().delete(uri2, null, null);
                            } catch (Throwable unused) {
                            }
                        }
                    }
                default:
                    DpiPackager dpiPackager = this.activity.dpiManager;
                    if (dpiPackager == null) {
                        AppUtils.throwUninitialized("packager");
                        throw null;
                    }
                    File file = dpiPackager.packagesDir;
                    // Only content URIs are accepted; file paths and other schemes are refused
                    // with a prompt to pick an APK.
                    if (!AppUtils.areEqual(this.uri.getScheme(), "content")) {
                        ErrorThrower.fail("请选择 APK 文件");
                        return null;
                    }
                    // Old packages are cleaned before the new temp file is created in the same
                    // directory.
                    dpiPackager.cleanOldPackages();
                    File createTempFile = File.createTempFile("web-", ".apk", file);
                    try {
                        InputStream openInputStream = dpiPackager.context.getContentResolver().openInputStream(this.uri);
                        if (openInputStream == null) {
                            throw new IllegalStateException("无法读取 APK");
                        }
                        // The copy budget is free space minus a 32 MiB reserve (33554432 bytes).
                        // For example, 100 MiB free allows at most 68 MiB to be copied. With under
                        // 32 MiB free the budget is negative, so the first non-empty read aborts.
                        long usableSpace = file.getUsableSpace() - 33554432;
                        try {
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(Objects.requireNonNull(createTempFile)), 8192);
                            try {
                                byte[] buffer = new byte[131072];
                                long total = 0;
                                while (true) {
                                    // This is checked before each 128 KiB read, so interrupting
                                    // the worker thread stops the copy with a cancel message.
                                    if (Thread.currentThread().isInterrupted()) {
                                        throw new IllegalStateException("已取消");
                                    }
                                    int read = openInputStream.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    total += read;
                                    if (total > usableSpace) {
                                        throw new IllegalStateException("手表空间不足，无法读取 APK");
                                    }
                                    bufferedOutputStream.write(buffer, 0, read);
                                }
                            } catch (Throwable e) {
                                // Both streams are closed on every path: in these catch blocks on
                                // failure, and by the close calls after them on success.
                                AppUtils.closeFinally(bufferedOutputStream, e);
                                throw e;
                            }
                            bufferedOutputStream.close();
                        } catch (Throwable e) {
                            AppUtils.closeFinally(openInputStream, e);
                            throw e;
                        }
                        openInputStream.close();
                        PackageManager packageManager = dpiPackager.packageManager;
                        String path = createTempFile.getPath();
                        // On API 28 and up the flags ask for GET_SIGNING_CERTIFICATES; older
                        // releases use the legacy GET_SIGNATURES. Both are combined with
                        // GET_META_DATA (128) so that the metaData read below is filled in.
                        int sdkInt = Build.VERSION.SDK_INT;
                        // 签名证书信息与 meta-data
                        int flags = (sdkInt >= 28 ? 134217728 : 64) | 128;
                        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(path, flags);
                        // A null result means the archive could not be parsed. The file is also
                        // rejected unless its package starts with the fixed prefix and the
                        // SignatureUtils hash of its signer equals the embedded constant.
                        if (packageArchiveInfo == null || !packageArchiveInfo.packageName.startsWith("com.cyvevel.autodpi.dpi.web.p") || !AppUtils.areEqual(SignatureUtils.signatureHash(packageArchiveInfo), "0e7ae5115c45b2ea157a0fa888914296ef0c755dd3ad46dff18602f71a4ae701")) {
                            throw new IllegalArgumentException("请选择网页生成的正版 DPI 版 APK");
                        }
                        ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                        if (applicationInfo == null) {
                            throw new IllegalStateException("无法读取应用信息");
                        }
                        int minSdkVersion = applicationInfo.minSdkVersion;
                        // An APK whose minSdkVersion exceeds the running SDK is rejected. For
                        // example, minSdk 30 on API 28 fails with a message naming API 30.
                        if (minSdkVersion > sdkInt) {
                            throw new IllegalArgumentException("此应用需要 Android API " + minSdkVersion + " 或更高版本");
                        }
                        BaseBundle baseBundle = applicationInfo.metaData;
                        // A missing bundle or key becomes an empty string, so isValidPackageName
                        // is always given a non-null value.
                        String guestPackage = baseBundle != null ? baseBundle.getString("com.cyvevel.autodpi.guest") : null;
                        if (guestPackage == null) {
                            guestPackage = "";
                        }
                        if (!SignatureUtils.isValidPackageName(guestPackage)) {
                            throw new IllegalArgumentException("应用包名无效");
                        }
                        // The zip is closed before the size check, so it is not left open when the
                        // file is returned or deleted.
                        ZipFile zipFile = new ZipFile(createTempFile.getPath());
                        long entrySize;
                        try {
                            ZipEntry entry = zipFile.getEntry("assets/app-dpi-source.apk");
                            entrySize = entry != null ? entry.getSize() : 0;
                        } catch (Throwable e) {
                            AppUtils.closeFinally(zipFile, e);
                            throw e;
                        }
                        zipFile.close();
                        // A missing entry maps to 0 and an unknown size reports -1, so both fall
                        // below the 128-byte floor and are rejected.
                        if (entrySize >= 128) {
                            return new WebApk(createTempFile, Objects.requireNonNull(packageArchiveInfo.packageName));
                        }
                        throw new IllegalArgumentException("内置 APK 大小无效");
                    } catch (Exception e) {
                        // Every Exception raised above removes the temp file before being rethrown
                        // unchanged, so a rejected APK does not stay in packagesDir. On success
                        // the returned WebApk holds the file.
                        createTempFile.delete();
                        throw e;
                    }
            }
        } catch (Throwable t) {
            // Nothing is wrapped: the original Throwable, checked or not, leaves call() as it is.
            throw sneakyThrow(t);
        }
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the real exception escapes. The RuntimeException
        // return type only lets call sites write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
