/*
 * Runs one per-app action chosen by an integer kind, and for kind 5 builds a signed DPI package of
 * an imported APK. call() dispatches on kind. Some kinds open a dialog or the profile screen.
 * Others delegate to the activity's packager or library, and kind 0 queues a kind 4 task to run in
 * the background. createDpiApk() checks the imported source APK's size, version, ABIs, manifest
 * and free space. It then rewrites a template APK from assets with a new manifest, icon and native
 * libraries, appends the source APK, signs the result and verifies it before returning the signed
 * file.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;

import com.android.apksig.ApkSigner;
import com.cyvevel.autodpi.pack.AppDpiActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Each instance performs one action. Depending on kind, call() returns UnitValue.INSTANCE,
 * whatever the packager's getLaunchIntent yields, a Boolean or null, or the signed APK file.
 */
public final class DpiTask implements ResultReceiver {
    /**
     * Selects the branch in call(): 0 through 6 have their own cases, and any other value falls to
     * the default branch, which behaves like 4.
     */
    public final int kind;
    /**
     * Supplies the packager, library, busy flag and background runner; call() fails through
     * throwUninitialized when dpiManager or library has not been set yet.
     */
    public final AppDpiActivity activity;
    public final DpiApp app;

    public DpiTask(AppDpiActivity activity, DpiApp app, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.app = app;
    }

    /**
     * Returns UnitValue.INSTANCE for the UI-only kinds 0 to 3, so callers can tell from the result
     * only for kinds 4 to 6 whether work produced a value.
     */
    @Override
    public final Object call() {
        int kind = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        AppDpiActivity activity = this.activity;
        Boolean result = null;
        DpiApp app = this.app;
        switch (kind) {
            case 0:
                // While the activity is busy the request is silently dropped, so repeated taps
                // don't queue several background jobs for the same app.
                if (!activity.busy) {
                    activity.runBackground(null, new DpiTask(activity, app, 4), new ApplyCallback(true, activity, app));
                }
                return unit;
            case 1:
                activity.showProfile(app);
                return unit;
            case 2:
                // Clamps the system density into 120..640 before handing it on; for example 320
                // passes unchanged and 800 becomes 640.
                int dpi = AppUtils.coerceIn(Resources.getSystem().getDisplayMetrics().densityDpi, 120, 640);
                AppDpiActivity activity2 = this.activity;
                // The background step gets the clamped density, and the method reference to
                // showProfile is used as the completion callback for the same app.
                activity2.runBackground(null, new DpiStepClickListener(dpi, 1, activity2, app), new ActivityMethodRef(1, activity2, AppDpiActivity.class, "showProfile", "showProfile(Lcom/cyvevel/autodpi/pack/DpiApp;)V", 0, 0, 3));
                return unit;
            case 3:
                // Only shows a confirmation dialog; the actual removal happens in
                // RemoveClickListener once the positive button is pressed.
                new AlertDialog.Builder(activity).setTitle("移除 " + app.label + "？").setMessage("将移除该应用的设置。若已创建 DPI 版，系统会询问是否卸载。").setNegativeButton("取消", null).setPositiveButton("移除", new RemoveClickListener(activity, app)).show();
                return unit;
            case 4:
                DpiPackager packager = activity.dpiManager;
                if (packager != null) {
                    return packager.getLaunchIntent(app);
                }
                // throwUninitialized is followed by throw null, so this branch never falls through
                // to the next case.
                AppUtils.throwUninitialized("packager");
                throw null;
            case 5:
                return createDpiApk();
            case 6:
                DpiPackager packager2 = activity.dpiManager;
                if (packager2 == null) {
                    AppUtils.throwUninitialized("packager");
                    throw null;
                }
                // The signer check runs before the stored settings and APK are removed, so it
                // still sees the app's current data.
                boolean trusted = packager2.isTrustedSigner(app);
                ApkImporter importer = activity.library;
                if (importer == null) {
                    AppUtils.throwUninitialized("library");
                    throw null;
                }
                // The preference entry is keyed by the app's local package path; the stored APK is
                // deleted only if that commit succeeds.
                if (importer.prefs.edit().remove(app.resolveLocalPath()).commit()) {
                    importer.apkFileFor(app).delete();
                    result = trusted;
                } else {
                    ErrorThrower.fail("移除应用失败");
                }
                // Null when the commit failed, otherwise the signer result read earlier.
                return result;
            default:
                DpiPackager packager3 = activity.dpiManager;
                if (packager3 == null) {
                    AppUtils.throwUninitialized("packager");
                    throw null;
                }
                return packager3.getLaunchIntent(app);
        }
    }

    /**
     * Every checked exception from the I/O, zip and signing work is caught at the outer level and
     * rethrown unchanged through sneakyThrow. On success the returned value is the signed install
     * APK.
     */
    private final Object createDpiApk() {
        try {
            DpiApp app = this.app;
            String sha256 = app.sha256;
            String target = app.target;
            DpiPackager packager = this.activity.dpiManager;
            if (packager == null) {
                AppUtils.throwUninitialized("packager");
                throw null;
            }
            Context context = packager.context;
            PackageManager packageManager = packager.packageManager;
            File packagesDir = packager.packagesDir;
            ApkImporter importer = packager.settings;
            File source = importer.apkFileFor(app);
            // The source must still exist as a regular file. Anything under 128 bytes is rejected
            // as an incomplete APK before any parsing.
            if (!source.isFile()) {
                ErrorThrower.fail("请重新导入原 APK");
                return null;
            }
            if (source.length() < 128L) {
                ErrorThrower.fail("请选择完整 APK");
                return null;
            }
            // Leftover generated packages are cleared before the free-space check further down
            // reads the directory's usable space.
            packager.cleanOldPackages();
            Object result;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(app.resolveLocalPath(), 0);
                // The version code is read from the installed DPI package, not from the source
                // APK. If that package is not installed the lookup throws, the Failure is mapped
                // to 0, and the first build gets version 1.
                result = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
            } catch (Throwable e) {
                result = new Failure(e);
            }
            long currentVersion = ((Number) (result instanceof Failure ? 0L : result)).longValue();
            long nextVersion = currentVersion + 1L;
            // The new version is later passed to the manifest template as an int, so it must stay
            // in 1..2^31−1. For example, installed version 5 yields 6.
            if (nextVersion < 1 || nextVersion >= 2147483648L) {
                ErrorThrower.fail("DPI 版版本号已达上限");
                return null;
            }
            String baseTitle = StringUtils.trim(app.label).toString();
            if (StringUtils.isBlank(baseTitle)) {
                baseTitle = target;
            }
            // Keeps at most the first 64 code points of the label. Counting by code points avoids
            // splitting a surrogate pair; a 70-character label keeps its first 64. A blank label
            // falls back to the target package name.
            String safeTitle = baseTitle.substring(0, baseTitle.offsetByCodePoints(0, Math.min(64, baseTitle.codePointCount(0, baseTitle.length()))));
            String dpiLabel = safeTitle + "（DPI）";
            InputStream asset = context.getAssets().open("dpi-template-icon.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(asset, java.nio.charset.StandardCharsets.UTF_8), 8192);
            String iconEntry;
            try {
                // The asset holds the name of the template's icon entry. That entry is replaced
                // with the rendered icon during the copy loop.
                iconEntry = StringUtils.trim(AppUtils.readText(reader)).toString();
            } catch (Throwable e) {
                AppUtils.closeFinally(reader, e);
                throw e;
            }
            reader.close();
            File apk = importer.apkFileFor(app);
            PackageManager packageManager2 = importer.packageManager;
            PackageInfo packageArchiveInfo = packageManager2.getPackageArchiveInfo(apk.getPath(), 0);
            ApplicationInfo applicationInfo = packageArchiveInfo != null ? packageArchiveInfo.applicationInfo : null;
            if (applicationInfo == null) {
                ErrorThrower.fail("请重新导入 APK");
                return null;
            }
            // Pointing both source paths at the archive lets PackageManager load the icon drawable
            // from an APK that is not installed.
            applicationInfo.sourceDir = apk.getPath();
            applicationInfo.publicSourceDir = apk.getPath();
            // A nonzero launchIcon on the app overrides the manifest icon. If no drawable can be
            // loaded, the platform's default activity icon is used.
            int iconRes = app.launchIcon == 0 ? applicationInfo.icon : app.launchIcon;
            Drawable drawable = packageManager2.getDrawable(target, iconRes, applicationInfo);
            if (drawable == null) {
                drawable = packageManager2.getDefaultActivityIcon();
            }
            // The icon is rendered into a fixed 192×192 bitmap and encoded as lossless PNG. The
            // bitmap is recycled in the finally block, even when compression fails.
            Bitmap icon = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
            byte[] iconBytes;
            try {
                drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
                drawable.draw(new Canvas(icon));
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    if (!icon.compress(Bitmap.CompressFormat.PNG, 100, buffer)) {
                        throw new IllegalStateException("无法读取原应用图标");
                    }
                    iconBytes = buffer.toByteArray();
                } catch (Throwable e) {
                    AppUtils.closeFinally(buffer, e);
                    throw e;
                }
                buffer.close();
            } finally {
                icon.recycle();
            }

            // Only arm64-v8a and armeabi-v7a libraries are kept. An APK with no native libraries
            // skips both ABI checks. One with libraries needs at least one kept ABI that also
            // appears in Build.SUPPORTED_ABIS.
            Set nativeAbisSet = AppUtils.listNativeAbis(source);
            Collection allowedAbis = CollectionUtils.listOf(new String[]{"arm64-v8a", "armeabi-v7a"});
            LinkedHashSet retainedAbis = new LinkedHashSet<>();
            for (Object abi : nativeAbisSet) {
                if (allowedAbis.contains(abi)) {
                    retainedAbis.add(abi);
                }
            }
            if (!nativeAbisSet.isEmpty()) {
                if (retainedAbis.isEmpty()) {
                    ErrorThrower.fail("原应用的运行库与手表架构不匹配");
                    return null;
                }
                // At least one kept ABI must be supported by this device
                boolean deviceSupported = false;
                for (Object abi : retainedAbis) {
                    String[] deviceAbis = Build.SUPPORTED_ABIS;
                    for (String deviceAbi : deviceAbis) {
                        if (Objects.equals(abi, deviceAbi)) {
                            deviceSupported = true;
                            break;
                        }
                    }
                    if (deviceSupported) {
                        break;
                    }
                }
                if (!deviceSupported) {
                    ErrorThrower.fail("原应用的运行库与手表架构不匹配");
                    return null;
                }
            }

            // Native library entries of the retained ABIs in the source APK; they are copied into
            // the output after the template entries.
            Map nativeEntries = packager.findNativeLibs(source, retainedAbis);
            ZipFile zip = new ZipFile(source);
            LinkedHashMap permissions;
            try {
                ZipEntry entry = zip.getEntry("AndroidManifest.xml");
                if (entry == null) {
                    throw new IllegalStateException("请选择包含应用清单的完整 APK");
                }
                long entrySizeBytes = entry.getSize();
                // The declared size must be in 1..4194304 bytes so it fits a byte array. The extra
                // read after readFully rejects an entry whose actual data is longer than its
                // declared size.
                if (1 > entrySizeBytes || entrySizeBytes >= 4194305L) {
                    throw new IllegalArgumentException("APK 清单大小无效");
                }
                byte[] data = new byte[(int) entry.getSize()];
                InputStream stream = zip.getInputStream(entry);
                DataInputStream input = new DataInputStream(stream);
                try {
                    input.readFully(data);
                    if (input.read() != -1) {
                        throw new IllegalArgumentException("APK 清单大小无效");
                    }
                } catch (Throwable e) {
                    AppUtils.closeFinally(input, e);
                    throw e;
                }
                AppUtils.closeFinally(input, null);
                // Permission data gathered from the source manifest is merged into the template
                // manifest by applyTemplate below.
                permissions = ManifestBinaryUtils.collectPermissionFlags(data);
            } catch (Throwable e) {
                AppUtils.closeFinally(zip, e);
                throw e;
            }
            AppUtils.closeFinally(zip, null);

            // Passed to the manifest template and checked again as targetSdkVersion after signing.
            // It is null when the app has no native libraries, and then the target SDK check is
            // skipped.
            Integer nativeBits = 25;
            if (nativeEntries.isEmpty()) {
                nativeBits = null;
            }
            long nativeSize = 0;
            Iterator iterator = nativeEntries.values().iterator();
            while (iterator.hasNext()) {
                nativeSize += ((ZipEntry) iterator.next()).getSize();
            }
            long totalSize = nativeSize;
            // Half of the free space (minus a reserve) must hold the source APK and its native libraries
            long freeBytes = (packagesDir.getUsableSpace() - 67108864L) / 2L;
            if (source.length() > freeBytes - totalSize) {
                ErrorThrower.fail("手表空间不足，无法生成 DPI 版");
                return null;
            }
            // Two temporaries sit in the packages directory. The unsigned output is deleted in the
            // finally block. The signed install file is deleted only when an exception escapes.
            File outputApk = File.createTempFile("dpi-", ".apk", packagesDir);
            File installApk = File.createTempFile("install-", ".apk", packagesDir);
            try {
                Pair[] pairArr = new Pair[7];
                // Placeholder strings in the template manifest are replaced with these values. The
                // first maps the template package name to the app's local package name.
                pairArr[0] = new Pair("com.cyvevel.autodpi.dpi.template", app.resolveLocalPath());
                pairArr[1] = new Pair("APP_DPI_LABEL_PLACEHOLDER", dpiLabel);
                pairArr[2] = new Pair("APP_DPI_TARGET_PLACEHOLDER", target);
                pairArr[3] = new Pair("APP_DPI_HASH_PLACEHOLDER", sha256);
                pairArr[4] = new Pair("APP_DPI_VALUE_PLACEHOLDER", "dpi:" + app.dpi);
                pairArr[5] = new Pair("APP_DPI_SIZE_PLACEHOLDER", "bytes:" + source.length());
                pairArr[6] = new Pair("APP_DPI_NATIVE_PLACEHOLDER", nativeEntries.isEmpty() ? "native:0" : "native:1");
                Map placeholders = MapUtils.mapOfPairs(pairArr);
                InputStream templateStream = context.getAssets().open("dpi-template.apk");
                BufferedInputStream bufferedTemplate = templateStream instanceof BufferedInputStream ? (BufferedInputStream) templateStream : new BufferedInputStream(templateStream, 8192);
                ZipInputStream stream3 = new ZipInputStream(bufferedTemplate);
                boolean iconReplaced = false;
                boolean manifestReplaced = false;
                try {
                    ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputApk), 8192));
                    try {
                        while (true) {
                            ZipEntry entry2 = stream3.getNextEntry();
                            if (entry2 == null) {
                                break;
                            }
                            String entryName2 = entry2.getName();
                            // Directories and the template's META-INF signature files are dropped,
                            // because the output is re-signed with its own key.
                            if (entry2.isDirectory() || StringUtil.startsWith(entryName2, "META-INF/")) {
                                continue;
                            }
                            // Native libraries of ABIs that were not kept are left out
                            String abi = null;
                            int lastSlash;
                            // For a name like lib/arm64-v8a/libx.so the ABI is the text between
                            // "lib/" and the next slash. A name with a further slash gets no ABI
                            // and is kept.
                            if (StringUtil.startsWith(entryName2, "lib/") && entryName2.endsWith(".so")
                                    && (lastSlash = StringUtils.indexOf(entryName2, '/', 4, 4)) > 4
                                    && StringUtils.indexOf(entryName2, '/', lastSlash + 1, 4) < 0) {
                                abi = entryName2.substring(4, lastSlash);
                            }
                            // Template libraries are skipped only for ABIs not retained. With an
                            // empty retained set, as for an app without native code, all of them
                            // are kept.
                            if (abi != null && !retainedAbis.isEmpty() && !retainedAbis.contains(abi)) {
                                continue;
                            }
                            if (AppUtils.areEqual(entryName2, "AndroidManifest.xml")) {
                                // The template manifest is rebuilt with the placeholders, new
                                // version, nativeBits and source permissions. The flag records
                                // that the required manifest entry was seen.
                                DpiPackager.writeEntry(output, entryName2, ManifestBinaryUtils.applyTemplate(AppUtils.readBytes(stream3), placeholders, (int) nextVersion, nativeBits, permissions), false);
                                manifestReplaced = true;
                            } else if (AppUtils.areEqual(entryName2, "resources.arsc")) {
                                byte[] arscBytes = AppUtils.readBytes(stream3);
                                DpiPackager.writeEntry(output, entryName2, arscBytes, true);
                            } else if (AppUtils.areEqual(entryName2, iconEntry)) {
                                DpiPackager.writeEntry(output, entryName2, iconBytes, false);
                                iconReplaced = true;
                            } else {
                                // All other template entries are copied as new default entries, so
                                // their original compression settings are not carried over.
                                output.putNextEntry(new ZipEntry(entryName2));
                                AppUtils.copyTo(stream3, output, 8192);
                                output.closeEntry();
                            }
                        }

                        long sourceCrcValue;
                        // A cached CRC on the app is reused. Otherwise the whole source file is
                        // read in 128 KiB blocks to compute it.
                        if (app.crc != null) {
                            sourceCrcValue = app.crc;
                        } else {
                            CRC32 checksum = new CRC32();
                            FileInputStream input3 = new FileInputStream(source);
                            try {
                                byte[] byteBuffer = new byte[128 * 1024];
                                while (true) {
                                    int bytesRead = input3.read(byteBuffer);
                                    if (bytesRead < 0) {
                                        break;
                                    }
                                    checksum.update(byteBuffer, 0, bytesRead);
                                }
                            } catch (Throwable e) {
                                AppUtils.closeFinally(input3, e);
                                throw e;
                            }
                            input3.close();
                            sourceCrcValue = checksum.getValue();
                        }
                        if (!nativeEntries.isEmpty()) {
                            ZipFile sourceZip = new ZipFile(source);
                            try {
                                Iterator iterator2 = nativeEntries.entrySet().iterator();
                                while (iterator2.hasNext()) {
                                    Map.Entry entry5 = (Map.Entry) iterator2.next();
                                    String path = (String) entry5.getKey();
                                    ZipEntry source2 = (ZipEntry) entry5.getValue();
                                    // Native libraries are written under their original paths,
                                    // after the template entries, so they appear later in the
                                    // archive.
                                    output.putNextEntry(new ZipEntry(path));
                                    InputStream input4 = sourceZip.getInputStream(source2);
                                    try {
                                        AppUtils.copyTo(input4, output, 128 * 1024);
                                    } catch (Throwable e) {
                                        AppUtils.closeFinally(input4, e);
                                        throw e;
                                    }
                                    AppUtils.closeFinally(input4, null);
                                    output.closeEntry();
                                }
                            } catch (Throwable e) {
                                AppUtils.closeFinally(sourceZip, e);
                                throw e;
                            }
                            AppUtils.closeFinally(sourceZip, null);
                        }
                        // The original APK is stored uncompressed inside the generated package
                        ZipEntry sourceApkEntry = new ZipEntry("assets/app-dpi-source.apk");
                        // A STORED entry must have its size and CRC set before data is written,
                        // which is why the CRC was computed first.
                        sourceApkEntry.setMethod(ZipEntry.STORED);
                        sourceApkEntry.setSize(source.length());
                        sourceApkEntry.setCrc(sourceCrcValue);
                        output.putNextEntry(sourceApkEntry);
                        InputStream input5 = new FileInputStream(source);
                        try {
                            AppUtils.copyTo(input5, output, 128 * 1024);
                        } catch (Throwable e) {
                            AppUtils.closeFinally(input5, e);
                            throw e;
                        }
                        AppUtils.closeFinally(input5, null);
                        output.closeEntry();
                    } catch (Throwable e) {
                        AppUtils.closeFinally(output, e);
                        throw e;
                    }
                    AppUtils.closeFinally(output, null);
                } catch (Throwable e) {
                    AppUtils.closeFinally(stream3, e);
                    throw e;
                }
                AppUtils.closeFinally(stream3, null);
                // Checked after the streams are closed. A template lacking either the manifest or
                // the icon entry aborts the build, and the catch below deletes the install file.
                if (!iconReplaced || !manifestReplaced) {
                    throw new IllegalStateException("DPI 模板文件不完整");
                }
                Pair orCreateSigner = packager.getOrCreateSigner();
                PrivateKey privateKey = (PrivateKey) orCreateSigner.first;
                List certificateChain = CollectionUtils.listOf((X509Certificate) orCreateSigner.second);
                // A single signer from the packager's key pair. v1 JAR signing is turned off and
                // existing signatures are not kept; minimum SDK 27 governs which signature schemes
                // the signer applies.
                ApkSigner.SignerConfig config = new ApkSigner.SignerConfig.Builder("autodpi", privateKey, certificateChain).build();
                List source3 = CollectionUtils.listOf(config);
                if (source3.isEmpty()) {
                    throw new IllegalArgumentException("At least one signer config must be provided");
                }
                source3.size();
                ArrayList signerConfigs = new ArrayList<>(source3);
                if (installApk == null) {
                    throw new NullPointerException("outputApk == null");
                }
                Integer minSdk = 27;
                new ApkSigner.Builder(signerConfigs).setMinSdkVersion(minSdk).setV1SigningEnabled(false).setOtherSignersSignaturesPreserved(false).setInputApk(outputApk).setOutputApk(installApk).build().sign();
                // Flag 128 is GET_META_DATA, needed to read the guest metadata bundle below.
                PackageInfo outputPackage = packageManager.getPackageArchiveInfo(installApk.getPath(), 128);
                // The signed package must carry the expected name, label, target SDK and guest metadata
                boolean verified = false;
                // Verification passes only if the package name matches, the label equals the
                // generated DPI label, and the target SDK matches nativeBits when set. The guest
                // runtime value must be 12 and the guest SHA-256 must equal the app's hash.
                if (AppUtils.areEqual(outputPackage != null ? outputPackage.packageName : null, app.resolveLocalPath())) {
                    ApplicationInfo outputAppInfo = outputPackage.applicationInfo;
                    CharSequence charSequence;
                    String outputLabel;
                    if (outputAppInfo != null && (charSequence = outputAppInfo.nonLocalizedLabel) != null) {
                        outputLabel = charSequence.toString();
                    } else {
                        outputLabel = null;
                    }
                    if (AppUtils.areEqual(outputLabel, dpiLabel)) {
                        ApplicationInfo sdkAppInfo = outputPackage.applicationInfo;
                        if (nativeBits == null || (sdkAppInfo != null && sdkAppInfo.targetSdkVersion == nativeBits.intValue())) {
                            ApplicationInfo metaInfo = outputPackage.applicationInfo;
                            BaseBundle bundle = metaInfo != null ? metaInfo.metaData : null;
                            if (bundle != null && bundle.getInt("com.cyvevel.autodpi.guest.runtime") == 12) {
                                String guestHash = bundle.getString("com.cyvevel.autodpi.guest.sha256");
                                verified = AppUtils.areEqual(guestHash, sha256);
                            }
                        }
                    }
                }
                if (!verified) {
                    throw new IllegalStateException("生成的 APK 校验失败");
                }
            } catch (Exception e) {
                // Only Exception subclasses reach this handler, so the signed file is removed on
                // any failure here. Other throwables leave it in place, while the unsigned file is
                // always deleted.
                installApk.delete();
                throw e;
            } finally {
                outputApk.delete();
            }
            return installApk;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable escape without a throws clause. The
        // declared RuntimeException return exists only so callers can write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
