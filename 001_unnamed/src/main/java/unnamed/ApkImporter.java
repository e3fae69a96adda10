/*
 * Copies an APK chosen by the user into app-private storage and keeps one JSON record per package
 * in private SharedPreferences. importFromUri opens a content URI and passes the stream to
 * importStream. importStream copies it to a temporary file while hashing it, checks the archive
 * through PackageManager, moves it to a file named by its hash and saves the record with
 * saveRecord. loadRecord reads records back, and apkFileFor maps each record to its stored file.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApkImporter {
    public final Context context;
    /**
     * Directory holding imported APKs, each named after its record's sha256; importStream creates
     * it on first use.
     */
    public final File apkDir;
    /**
     * One JSON record per imported package, written by saveRecord and read by loadRecord.
     */
    public final SharedPreferences prefs;
    public final PackageManager packageManager;

    public ApkImporter(Context context) {
        this.context = context;
        apkDir = new File(context.getFilesDir(), "dpi-apks");
        prefs = context.getSharedPreferences("dpi-apps", Context.MODE_PRIVATE);
        packageManager = context.getPackageManager();
    }

    /**
     * Returns null when nothing is stored under key. A stored record needs target, label, hash,
     * dpi and icon, or the JSONException is rethrown unchecked. A missing or negative crc becomes
     * a null storedCrc.
     */
    public final DpiApp loadRecord(String key) {
        try {
            String stored = prefs.getString(key, null);
            if (stored != null) {
                JSONObject json = new JSONObject(stored);
                String target = json.getString("target");
                String label = json.getString("label");
                String sha256 = json.getString("hash");
                int dpi = json.getInt("dpi");
                int launchIcon = json.getInt("icon");
                long crc = json.optLong("crc", -1L);
                Long storedCrc = crc >= 0L ? Long.valueOf(crc) : null;
                return new DpiApp(target, label, sha256, dpi, launchIcon, storedCrc);
            }
            return null;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Accepts only content URIs; any other scheme, or a resolver that yields no stream, goes to
     * ErrorThrower.fail instead of importing.
     */
    public final DpiApp importFromUri(Uri uri, int screenDpi) throws IOException, IllegalAccessException,
            InvocationTargetException, NoSuchAlgorithmException, JSONException {
        if ("content".equals(uri.getScheme())) {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream != null) {
                DpiApp entry;
                try {
                    entry = importStream(inputStream, screenDpi);
                } catch (Throwable e) {
                    AppUtils.closeFinally(inputStream, e);
                    throw e;
                }
                inputStream.close();
                return entry;
            }
            ErrorThrower.fail("无法读取 APK");
            return null;
        }
        ErrorThrower.fail("请选择 APK 文件");
        return null;
    }

    /**
     * Reads input to its end but does not close it; importFromUri closes it. requestedDpi matters
     * only when the package has no earlier record.
     */
    public final DpiApp importStream(InputStream input, int requestedDpi) throws IOException,
            IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException, JSONException {
        try {
            PackageManager pm = packageManager;
            File dir = apkDir;
            if (!dir.isDirectory() && !dir.mkdirs()) {
                ErrorThrower.fail("无法创建 APK 目录");
                return null;
            }
            // The temporary file sits in apkDir itself, so the later renameTo stays within one
            // directory; each failure path below deletes it.
            File tempFileApk = File.createTempFile("import-", ".apk", dir);
            MessageDigest digest;
            CRC32 crc;
            long spaceLimit;
            BufferedOutputStream output;
            try {
                digest = MessageDigest.getInstance("SHA-256");
                crc = new CRC32();
                // keep 32 MiB of storage free
                spaceLimit = dir.getUsableSpace() - 33554432L;
                output = new BufferedOutputStream(new FileOutputStream(tempFileApk), 8192);
            } catch (Throwable e) {
                tempFileApk.delete();
                throw e;
            }
            try {
                byte[] buffer = new byte[65536];
                long totalBytes = 0L;
                boolean finished = false;
                // Interruption is checked before each read. An interrupted thread leaves finished
                // false, so a CancellationException is thrown and the partial file is never
                // parsed.
                while (!Thread.currentThread().isInterrupted()) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        finished = true;
                        break;
                    }
                    // The total is checked against the budget before the chunk is written, so the
                    // file never grows past it.
                    totalBytes += read;
                    if (totalBytes > spaceLimit) {
                        throw new IllegalStateException("手表空间不足，无法导入 APK");
                    }
                    digest.update(buffer, 0, read);
                    crc.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                if (!finished) {
                    throw new CancellationException();
                }
            } catch (Throwable e) {
                // Closes the output together with the original error, then deletes the partial
                // temp file whatever the close does.
                try {
                    AppUtils.closeFinally(output, e);
                    throw e;
                } catch (Throwable failure) {
                    tempFileApk.delete();
                    throw failure;
                }
            }
            DpiApp entry;
            try {
                // Closing flushes the buffered output, which must happen before PackageManager
                // reads the archive.
                output.close();
                // GET_ACTIVITIES | GET_META_DATA
                PackageInfo info = pm.getPackageArchiveInfo(tempFileApk.getPath(), 129);
                if (info == null) {
                    throw new IllegalStateException("请选择完整独立 APK");
                }
                ApplicationInfo appInfo = info.applicationInfo;
                if (appInfo == null) {
                    throw new IllegalStateException("APK 缺少应用信息");
                }
                // Refuses this app itself, one fixed package name, two reserved prefixes and any
                // name SignatureUtils rejects.
                if (!isForeignPackage(info.packageName) || !SignatureUtils.isValidPackageName(info.packageName)) {
                    throw new IllegalArgumentException("请选择其他应用");
                }
                int minSdkVersion = appInfo.minSdkVersion;
                if (minSdkVersion > Build.VERSION.SDK_INT) {
                    throw new IllegalArgumentException("此 APK 要求 Android API " + minSdkVersion);
                }
                String[] splitNames = info.splitNames;
                Bundle metaData = appInfo.metaData;
                ActivityInfo[] activities = info.activities;
                // An archive counts as split if it declares split names or sets the split-required
                // metadata flag. Split archives and archives without activities are refused.
                boolean isSplit = (splitNames != null && splitNames.length != 0)
                        || (metaData != null && metaData.getBoolean("com.android.vending.splits.required"));
                if (isSplit || activities == null || activities.length == 0) {
                    throw new IllegalArgumentException("请选择具有启动页面的完整 APK");
                }
                ComponentName launchComponent;
                try {
                    // The launch intent is looked up for the package as installed on the device,
                    // not for the archive. If there is none or the lookup throws, launchClassName
                    // stays null.
                    Intent launchIntent = pm.getLaunchIntentForPackage(info.packageName);
                    launchComponent = launchIntent != null ? launchIntent.getComponent() : null;
                } catch (Throwable e) {
                    launchComponent = null;
                }
                String launchClassName = launchComponent != null ? launchComponent.getClassName() : null;
                ActivityInfo launchActivity = null;
                for (ActivityInfo activity : activities) {
                    if (Objects.equals(activity.name, launchClassName)) {
                        launchActivity = activity;
                        break;
                    }
                }
                // Takes the icon of the activity whose name matches the launch class; otherwise
                // the application icon.
                int launchIcon = launchActivity != null ? launchActivity.getIconResource() : appInfo.icon;
                // point the info at the archive so its label and icon can be loaded
                appInfo.sourceDir = tempFileApk.getPath();
                appInfo.publicSourceDir = tempFileApk.getPath();
                // digest() finishes and resets the MessageDigest, so the hash can be taken only
                // once.
                String hash = ByteArrays.joinToString(digest.digest(), new ArchiveMapper(1));
                // An earlier record for the package supplies the dpi to keep and the old hash
                // whose file may be removed below.
                DpiApp previous = loadRecord(SignatureUtils.saltedHash("com.cyvevel.autodpi.dpi.local.p", info.packageName));
                String label = appInfo.loadLabel(pm).toString();
                // A previous record's dpi wins; otherwise requestedDpi goes through
                // AppUtils.coerceIn with bounds 120 and 640.
                entry = new DpiApp(info.packageName, label, hash,
                        previous != null ? previous.dpi : AppUtils.coerceIn(requestedDpi, 120, 640), launchIcon,
                        crc.getValue());
                File apkFile = apkFileFor(entry);
                // Files are keyed by hash. If a file with this hash is already stored, the rename
                // is skipped and that copy is reused.
                if (!apkFile.isFile() && !tempFileApk.renameTo(apkFile)) {
                    throw new IllegalStateException("无法保存 APK 文件");
                }
                // The new record is saved before the old file is deleted. That file is removed
                // only when its hash differs, because an equal hash names the file just kept.
                saveRecord(entry);
                if (previous != null && !previous.sha256.equals(hash)) {
                    apkFileFor(previous).delete();
                }
            } catch (Throwable e) {
                tempFileApk.delete();
                throw e;
            }
            // After a successful rename the temp path is gone, so this delete only matters when an
            // existing copy was reused.
            tempFileApk.delete();
            return entry;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the same keys that loadRecord reads, under the key from record.resolveLocalPath().
     * commit() writes synchronously and returns false on failure, which leads to
     * ErrorThrower.fail.
     */
    public final void saveRecord(DpiApp record) throws JSONException {
        JSONObject json = new JSONObject().put("target", record.target).put("label", record.label)
                .put("hash", record.sha256).put("dpi", record.dpi).put("icon", record.launchIcon).put("crc", record.crc);
        if (prefs.edit().putString(record.resolveLocalPath(), json.toString()).commit()) {
            return;
        }
        ErrorThrower.fail("保存应用设置失败");
    }

    /**
     * Returns false for this app's own package, one fixed package name and anything starting with
     * either reserved prefix; all other names count as foreign.
     */
    public final boolean isForeignPackage(String packageName) {
        return !packageName.equals(context.getPackageName()) && !packageName.equals("com.cyvevel.autodpi.appdpi")
                && !packageName.startsWith("com.cyvevel.autodpi.dpi.local.p")
                && !packageName.startsWith("com.cyvevel.autodpi.dpi.web.p");
    }

    /**
     * The path depends only on the hash, so records with equal hashes share one file.
     */
    public final File apkFileFor(DpiApp entry) {
        String apkFileName = entry.sha256.concat(".apk");
        return new File(apkDir, apkFileName);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
