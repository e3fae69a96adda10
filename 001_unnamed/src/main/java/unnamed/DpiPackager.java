/*
 * Prepares app packages in a cache folder: it prunes stale files, picks which 32-bit ARM native
 * libraries of a legacy APK must be moved and repacked, keeps one RSA signing key in the Android
 * keystore, and builds install and launch intents. getOrCreateSigner saves a certificate hash in
 * the "dpi-signer" preferences, and isTrustedSigner compares against that hash. A launch intent is
 * therefore returned only after a signer has been created and the installed package carries its
 * signature.
 */
package unnamed;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class DpiPackager {
    /**
     * Native library names must be lib, then letters, digits or the listed punctuation, then .so;
     * the pattern is matched against the bare file name.
     */
    public static final PatternHolder libPattern = new PatternHolder("lib[A-Za-z0-9._+=,@~-]+\\.so");
    public final Context context;
    public final PackageManager packageManager;
    public final File packagesDir;
    public final ApkImporter settings;

    public DpiPackager(Context context, ApkImporter settings) {
        settings.getClass();
        this.context = context;
        this.settings = settings;
        this.packageManager = context.getPackageManager();
        this.packagesDir = new File(context.getCacheDir(), "dpi-packages");
    }

    /**
     * Makes sure the cache folder exists, then deletes each entry last modified more than
     * 7,200,000 ms (two hours) ago. For example, a file written 3 hours ago is deleted, while one
     * written 90 minutes ago is kept.
     */
    public final void cleanOldPackages() {
        File file = this.packagesDir;
        // If the folder is missing and cannot be created, the failure is reported and nothing is
        // pruned.
        if (!file.isDirectory() && !file.mkdirs()) {
            ErrorThrower.fail("无法创建打包缓存");
            return;
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            ArrayList arrayList = new ArrayList();
            for (File file2 : listFiles) {
                if (System.currentTimeMillis() - file2.lastModified() > 7200000) {
                    arrayList.add(file2);
                }
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                ((File) it.next()).delete();
            }
        }
    }

    // For a legacy (targetSdk < 23) armeabi-v7a-only APK, maps the 32-bit ARM libraries to
    // "lib/armeabi-v7a/<name>" when one of them needs repacking; otherwise returns the empty map.
    public final Map findNativeLibs(File file, LinkedHashSet abis) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Set single = Collections.singleton("armeabi-v7a");
        single.getClass();
        // Set equality compares contents, so the method goes on only when abis holds exactly
        // armeabi-v7a; for example, {armeabi-v7a, arm64-v8a} returns the empty map at once.
        boolean onlyArmV7 = abis.equals(single);
        Map result = java.util.Collections.EMPTY_MAP;
        if (!onlyArmV7) {
            return result;
        }
        PackageInfo packageArchiveInfo = this.packageManager.getPackageArchiveInfo(file.getPath(), 0);
        if (packageArchiveInfo == null) {
            return result;
        }
        ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
        if (applicationInfo == null || applicationInfo.targetSdkVersion >= 23) {
            return result;
        }
        ZipFile zipFile = new ZipFile(file);
        try {
            // Every rejection breaks out of this block with result still empty, so the archive is
            // closed on a single path before returning.
            search:
            {
                Enumeration enumeration = zipFile.entries();
                enumeration.getClass();
                Iterator entryIterator = Collections.list(enumeration).iterator();
                LinkedHashMap byAbi = new LinkedHashMap<>();
                while (entryIterator.hasNext()) {
                    ZipEntry zipEntry = (ZipEntry) entryIterator.next();
                    // Files only, mapped to (ABI, entry); entries outside lib/<abi>/ map to null.
                    Pair pair = (Boolean) new ArchiveMapper(2).transform(zipEntry) ? (Pair) new ArchiveMapper(3).transform(zipEntry) : null;
                    if (pair == null) {
                        continue;
                    }
                    String abi = (String) pair.first;
                    Object group = byAbi.get(abi);
                    if (group == null) {
                        group = new ArrayList<>();
                        byAbi.put(abi, group);
                    }
                    ((List) group).add((ZipEntry) pair.second);
                }
                // armeabi-v7a libraries take priority over armeabi ones; if neither folder is
                // present, nothing is repacked.
                List libs = (List) byAbi.get("armeabi-v7a");
                if (libs == null) {
                    libs = (List) byAbi.get("armeabi");
                    if (libs == null) {
                        break search;
                    }
                }
                // Maps each target name to its source entry, so an armeabi library is moved under
                // armeabi-v7a; for example, lib/armeabi/libfoo.so becomes the key
                // lib/armeabi-v7a/libfoo.so.
                LinkedHashMap renamed = new LinkedHashMap<>();
                for (Object o : libs) {
                    ZipEntry entry = (ZipEntry) o;
                    String name = entry.getName();
                    name.getClass();
                    int lastSlash = name.lastIndexOf('/', name.length() - 1);
                    if (lastSlash != -1) {
                        name = name.substring(lastSlash + 1, name.length());
                    }
                    // One bad library rejects the whole set. The name may not match libPattern,
                    // may be libblackbox.so, may have a size of zero or unknown (getSize gives
                    // -1), or may share its bare name with an earlier entry.
                    if (!((Pattern) libPattern.value).matcher(name).matches()
                            || name.equals("libblackbox.so") || entry.getSize() <= 0L
                            || renamed.put("lib/armeabi-v7a/" + name, entry) != null) {
                        break search;
                    }
                }
                long total = 0L;
                for (Object o : renamed.values()) {
                    total += ((ZipEntry) o).getSize();
                }
                // The combined size limit is 67,108,864 bytes (64 MiB); for example, three 30 MiB
                // libraries total 90 MiB and are rejected.
                if (total > 67108864L) {
                    break search;
                }
                // Stops at the first library that shouldRepackLibrary flags. Only then is the map
                // returned, and it holds every library, not just the flagged one.
                for (Object o : libs) {
                    ZipEntry entry = (ZipEntry) o;
                    InputStream inputStream = zipFile.getInputStream(entry);
                    boolean needsRepack;
                    try {
                        inputStream.getClass();
                        needsRepack = AppUtils.shouldRepackLibrary(inputStream, entry.getSize());
                    } catch (Throwable e) {
                        // The stream is closed even when inspection throws, and the original error
                        // is then rethrown.
                        AppUtils.closeFinally(inputStream, e);
                        throw e;
                    }
                    inputStream.close();
                    if (needsRepack) {
                        result = renamed;
                        break search;
                    }
                }
            }
        } catch (Throwable e) {
            AppUtils.closeFinally(zipFile, e);
            throw e;
        }
        zipFile.close();
        return result;
    }

    /**
     * Returns the private key and certificate stored under the fixed alias. On first use it
     * generates a 2048-bit RSA pair with purpose 4 (signing), PKCS#1 padding and SHA-256 or
     * SHA-512 digests. Each call also rewrites the SHA-256 of the encoded certificate into the
     * "dpi-signer" preferences.
     */
    public final Pair getOrCreateSigner() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        Pair pair;
        // Locks on the interned alias literal, so concurrent calls within the process cannot both
        // find the alias missing and each generate a key.
        synchronized ("autodpi_package_signer") {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("autodpi_package_signer")) {
                KeyGenParameterSpec build = new KeyGenParameterSpec.Builder("autodpi_package_signer", 4).setKeySize(2048).setDigests("SHA-256", "SHA-512").setSignaturePaddings("PKCS1").build();
                build.getClass();
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                keyPairGenerator.initialize(build);
                keyPairGenerator.generateKeyPair();
            }
            Certificate certificate = keyStore.getCertificate("autodpi_package_signer");
            certificate.getClass();
            X509Certificate x509Certificate = (X509Certificate) certificate;
            PatternHolder optionalPattern = SignatureUtils.PACKAGE_NAME_PATTERN;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(x509Certificate.getEncoded());
            digest.getClass();
            String hexString2 = ByteArrays.joinToString(digest, new ArchiveMapper(1));
            // commit writes synchronously and reports whether it succeeded; if the write fails,
            // the method throws instead of returning a key whose hash was never recorded.
            if (!this.context.getSharedPreferences("dpi-signer", 0).edit().putString("hash", hexString2).commit()) {
                throw new IllegalStateException("Check failed.");
            }
            Key key = keyStore.getKey("autodpi_package_signer", null);
            key.getClass();
            pair = new Pair((PrivateKey) key, x509Certificate);
        }
        return pair;
    }

    /**
     * Returns a launch intent for the installed copy of app only when three checks pass. The
     * package must be signed by the stored signer, its meta-data must name the same SHA-256 as
     * app.sha256, and its runtime value must be at least 12; otherwise the result is null.
     */
    public final Intent getLaunchIntent(DpiApp app) {
        PackageManager packageManager = this.packageManager;
        app.getClass();
        if (isTrustedSigner(app)) {
            Object metaData;
            try {
                // Flag 128 is GET_META_DATA; a missing package throws, and the error is turned
                // into a Failure, which later becomes a null bundle.
                metaData = packageManager.getApplicationInfo(app.resolveLocalPath(), 128).metaData;
            } catch (Throwable th) {
                metaData = new Failure(th);
            }
            BaseBundle bundle = (Bundle) (metaData instanceof Failure ? null : metaData);
            // Bundle.getInt returns 0 for a missing key, so a package without the runtime entry
            // fails the check that requires at least 12.
            if (bundle != null && AppUtils.areEqual(bundle.getString("com.cyvevel.autodpi.guest.sha256"), app.sha256)
                    && bundle.getInt("com.cyvevel.autodpi.guest.runtime") >= 12) {
                return packageManager.getLaunchIntentForPackage(app.resolveLocalPath());
            }
        }
        return null;
    }

    /**
     * Wraps apk in a content URI from the app's FileProvider, whose authority is the package name
     * plus .dpi-files, and builds an install request with it.
     */
    public final Intent createInstallIntent(File apk) {
        apk.getClass();
        Context context = this.context;
        Uri d = FileProvider.getUriForFile(context, context.getPackageName() + ".dpi-files", apk);
        // Flag 1 grants the installer read access to the URI; the same URI is also attached as
        // clip data.
        Intent addFlags = new Intent("android.intent.action.INSTALL_PACKAGE").setDataAndType(d, "application/vnd.android.package-archive").addFlags(1);
        addFlags.putExtra("android.intent.extra.RETURN_RESULT", true);
        addFlags.setClipData(ClipData.newRawUri("DPI APK", d));
        return addFlags;
    }

    /**
     * Returns true only when a signer hash has been stored and the installed package's signature
     * hash equals it; before the first getOrCreateSigner call, no app is trusted.
     */
    public final boolean isTrustedSigner(DpiApp app) {
        app.getClass();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("dpi-signer", 0);
        String string = sharedPreferences.getString("hash", null);
        if (string == null) {
            return false;
        }
        PatternHolder optionalPattern = SignatureUtils.PACKAGE_NAME_PATTERN;
        PackageManager packageManager = this.packageManager;
        packageManager.getClass();
        return AppUtils.areEqual(SignatureUtils.packageSignatureHash(packageManager, app.resolveLocalPath()), string);
    }

    /**
     * With storeOnly set, the entry is stored uncompressed (method 0). ZipOutputStream needs the
     * size and CRC-32 of such entries before putNextEntry, so both are computed from bytes here.
     * Otherwise the stream deflates the entry and fills in these values itself.
     */
    public static void writeEntry(ZipOutputStream out, String entryName, byte[] bytes, boolean storeOnly) throws IOException {
        ZipEntry zipEntry = new ZipEntry(entryName);
        if (storeOnly) {
            zipEntry.setMethod(0);
            zipEntry.setSize(bytes.length);
            CRC32 crc32 = new CRC32();
            crc32.update(bytes);
            zipEntry.setCrc(crc32.getValue());
        }
        out.putNextEntry(zipEntry);
        out.write(bytes);
        out.closeEntry();
    }
}
