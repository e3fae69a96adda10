/*
 * Exercises AppDpiActivity's APK import, DPI editing, packing into a signed APK, installation,
 * restoring and removal, plus DpiTransferActivity's upload from a phone. The test plays the
 * document picker and the package installer by calling onActivityResult with the request codes the
 * page uses: 32 for an import, 34 for an install result and 35 for a web-built APK. Each test gets
 * a fresh activity from start(). Background work is awaited through settle, which idles the main
 * looper while busy is set. Packed APKs are read back through the FileProvider URI handed to the
 * installer, then checked with ApkVerifier, the platform archive parser and ZipFile.
 */
package com.cyvevel.autodpi.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.apksig.ApkVerifier;
import com.cyvevel.autodpi.DpiTransferActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AccountService;
import stubs.AndroidKeyStoreProvider;
import stubs.TransferService;
import unnamed.AuthSession;
import unnamed.CloudPolicy;
import unnamed.DpiApp;
import unnamed.LoginTask;
import unnamed.ManifestBinaryUtils;
import unnamed.PackageTask;
import unnamed.ProtectionLoader;
import unnamed.Pair;
import unnamed.Result;
import unnamed.SessionStore;
import unnamed.SignatureUtils;
import unnamed.UserProfile;

/** Single-app DPI (issue 8): one test per job, through AppDpiActivity and DpiTransferActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppDpiActivityTest {
    /**
     * The packed package name is a salted hash of a fixed prefix and the guest's package. The
     * tests rely on it yielding the same name on every call, and importApk computes it the same
     * way for other fixtures.
     */
    static final String KEY = SignatureUtils.saltedHash("com.cyvevel.autodpi.dpi.local.p", "com.example.guest");
    AppDpiActivity a;
    PackageManager pm;

    @Before
    public void start() throws Exception {
        stubs.FileProviderReset.reset();
        ProtectionLoader.startupCredential = null;
        AndroidKeyStoreProvider.install();
        a = Robolectric.buildActivity(AppDpiActivity.class).setup().get();
        pm = a.getPackageManager();
        // Unknown-source installs start disallowed, so buildsSignedPackedApk first meets the
        // settings request. build() allows them.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        awaitHome();
    }

    void awaitHome() throws Exception {
        // Idles the main looper in 10 ms steps, at most 500 times, while the home page still shows
        // the login check.
        for (int i = 0; i < 500 && texts(a).contains("正在检查登录"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void homeAsksForTheAccountThenListsSavedApps() throws Exception {
        assertTrue(texts(a).toString(), texts(a).contains("登录 Example 统一账号"));
        // A session that expires a day from now, in seconds since the epoch, plus one saved record
        // at 200 DPI. showHome then turns the page into the account header and the app list.
        long later = System.currentTimeMillis() / 1000 + 86400;
        new SessionStore(a, 1).saveSession(new AuthSession("access", "refresh", "session", later, later, new UserProfile(7, "watch", "Watch User", "", "", true)));
        a.library.saveRecord(new DpiApp("com.example.guest", "Guest", "00", 200, 0, null));
        a.showHome();
        awaitHome();
        assertTrue(texts(a).toString(), texts(a).containsAll(List.of("账号 · Watch User", "导入 APK", "Guest\n200 DPI", "设置")));
    }

    @Test
    public void importsApkFromDocumentPickerAndInstalledApps() throws Exception {
        // An app with split source dirs is listed with a split tag and refused with a toast asking
        // for the complete standalone APK.
        installApp("com.example.split", "Split", fixture("guest"), new String[]{"/data/split.apk"});
        installApp("com.example.installed", "Installed", fixture("guest"), null);
        a.showImportMenu();
        click(a, "从本机已安装应用导入");
        click(a, "Split\n分包应用");
        assertEquals("请选择该应用的完整独立 APK", ShadowToast.getTextOfLatestToast());
        click(a, "Installed");
        // The record comes from the installed APK's own manifest (here the guest fixture).
        assertEquals("Guest", a.library.loadRecord(KEY).label);
        // The record's hash is the SHA-256 of the exact fixture bytes, and the APK is kept in the
        // library.
        DpiApp app = importApk("guest");
        assertEquals(sha256(fixture("guest")), app.sha256);
        assertTrue(a.library.apkFileFor(app).isFile());
        assertTrue(texts(a).contains("Guest"));
    }

    @Test
    public void importRefusals() throws Exception {
        // A fixture with no launcher activity and a split APK get the same refusal.
        assertEquals("请选择具有启动页面的完整 APK", refusal("noactivity"));
        assertEquals("请选择具有启动页面的完整 APK", refusal("split"));
        assertEquals("请选择其他应用", refusal("packed"));
        // The platform parser itself refuses an APK for a newer Android.
        assertEquals("请选择完整独立 APK", refusal("newsdk"));
    }

    @Test
    public void setDpiChecksRangeSavesAndBuildsWhenNotInstalled() throws Exception {
        // Signs in for real against AccountService. ProtectionLoader is seeded with sixteen names
        // and the client key it checks, so the page has a signed-in session.
        DpiApp app = importApk("guest");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 16; i++) names.add("acct-test-" + i);
        ProtectionLoader.cachedActions = names;
        ProtectionLoader.startupCredential = "test-client-key";
        new AccountService(names, "test-client-key").serve().addUser("alice", "secret1", "alice@example.com");
        new LoginTask(a.auth, "alice", "secret1", 1).call();
        EditText field = (EditText) find(a, "应用 DPI");
        // The +20 step adds to the imported record's dpi.
        click(a, "+20 DPI");
        assertEquals(String.valueOf(app.dpi + 20), field.getText().toString());
        // 641 is one above the 640 ceiling, so saving is refused.
        field.setText("641");
        click(a, "保存并打开");
        assertEquals("请输入 120–640 之间的 DPI", ShadowToast.getTextOfLatestToast());
        // Saving 300 stores it and marks KEY as pending. Because the app is not installed, the
        // page moves on to account verification before packing.
        field.setText("300");
        click(a, "添加到应用盘");
        assertEquals(300, a.library.loadRecord(KEY).dpi);
        assertEquals(KEY, a.pendingPackage);
        assertTrue(texts(a).contains("正在校验账号"));
    }

    @Test
    public void buildsSignedPackedApk() throws Exception {
        DpiApp app = importApk("guest");
        // With installs from unknown sources disallowed, an allowed policy leads to the settings
        // request with code 33 instead of a build.
        a.pendingPackage = KEY;
        new PackageTask(a, 0).transform(new Result(new Pair(null, allowed())));
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        assertEquals(33, settings.requestCode);
        File apk = build(app);
        // The packed APK must verify with both v2 and v3 schemes from platform 27 up.
        ApkVerifier.Result verified = new ApkVerifier.Builder(apk).setMinCheckedPlatformVersion(27).build().verify();
        assertTrue(verified.getErrors().toString(), verified.isVerified() && verified.isVerifiedUsingV2Scheme() && verified.isVerifiedUsingV3Scheme());
        // 128 | 4096 asks for meta-data and requested permissions. The guest fixture requests
        // none, so the result is null.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 128 | 4096);
        assertEquals(KEY, info.packageName);
        assertNull(info.requestedPermissions);
        assertEquals("Guest（DPI）", info.applicationInfo.nonLocalizedLabel.toString());
        assertEquals(1, info.getLongVersionCode());
        assertEquals("com.example.guest", info.applicationInfo.metaData.getString("com.cyvevel.autodpi.guest"));
        assertEquals(app.sha256, info.applicationInfo.metaData.getString("com.cyvevel.autodpi.guest.sha256"));
        assertEquals(12, info.applicationInfo.metaData.getInt("com.cyvevel.autodpi.guest.runtime"));
        // The icon's entry path is read from an asset. A CRC that differs from the template's
        // shows that the icon was replaced.
        String icon = new String(a.getAssets().open("dpi-template-icon.txt").readAllBytes(), "UTF-8").trim();
        try (ZipFile zip = new ZipFile(apk); ZipFile template = new ZipFile(asset("dpi-template.apk"))) {
            // The guest APK is embedded byte for byte as an asset.
            assertTrue(java.util.Arrays.equals(fixture("guest"), zip.getInputStream(zip.getEntry("assets/app-dpi-source.apk")).readAllBytes()));
            assertNotEquals(zip.getEntry(icon).getCrc(), template.getEntry(icon).getCrc());
            // With no META-INF entries there is no JAR signature, which leaves the v2 and v3 block
            // verified above.
            for (ZipEntry entry : Collections.list(zip.entries())) {
                assertTrue(entry.getName(), !entry.getName().startsWith("META-INF/"));
            }
        }
        // A guest's runtime permissions come along, in the template's order; others do not.
        PackageInfo camera = pm.getPackageArchiveInfo(build(importApk("camera")).getPath(), 4096);
        assertEquals(List.of("android.permission.RECORD_AUDIO", "android.permission.CAMERA"), List.of(camera.requestedPermissions));
    }

    @Test
    public void installResultLaunchesThenRestoresAndRemoves() throws Exception {
        DpiApp app = importApk("guest");
        File apk = build(app);
        // 129 asks for activities and meta-data. The first activity becomes the launcher entry of
        // the installed package.
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 129);
        // Gives the installed package the signer of the APK that was just built.
        addSigner(info, apk);
        ComponentName main = new ComponentName(KEY, info.activities[0].name);
        info.activities = null;
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        a.pendingPackage = KEY;
        a.openAfterInstall = true;
        // An OK result for request 34 with openAfterInstall set launches the packed app's launcher
        // activity.
        a.onActivityResult(34, Activity.RESULT_OK, null);
        settle();
        assertEquals(main, shadowOf(a).getNextStartedActivity().getComponent());
        click(a, "恢复手表当前 DPI");
        // Restoring sets the record to the system density, clamped to 120–640.
        int system = Math.max(120, Math.min(640, Resources.getSystem().getDisplayMetrics().densityDpi));
        assertEquals(system, a.library.loadRecord(KEY).dpi);
        // Removal asks for confirmation. Confirming deletes the record and sends an ACTION_DELETE
        // for package KEY.
        click(a, "移除应用");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(a.library.loadRecord(KEY));
        Intent uninstall = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + KEY, uninstall.getDataString());
    }

    @Test
    public void webBuiltApkNeedsTheWebSigner() throws Exception {
        File apk = new File(new File(a.getCacheDir(), "dpi-incoming"), "web.apk");
        // An APK packed on this device, offered as a web-built one under request 35, is refused
        // because it does not carry the web signer.
        Files.copy(build(importApk("guest")).toPath(), apk.toPath());
        a.onActivityResult(35, Activity.RESULT_OK, new Intent().setData(uriOf(apk)));
        settle();
        assertEquals("请选择网页生成的正版 DPI 版 APK", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manifestPatching() throws Exception {
        byte[] manifest;
        try (ZipFile template = new ZipFile(asset("dpi-template.apk"))) {
            manifest = template.getInputStream(template.getEntry("AndroidManifest.xml")).readAllBytes();
        }
        // Maps the template's package name to KEY and each of the six placeholders to its
        // lower-case key.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("com.cyvevel.autodpi.dpi.template", KEY);
        for (String key : new String[]{"LABEL", "TARGET", "HASH", "VALUE", "SIZE", "NATIVE"}) {
            values.put("APP_DPI_" + key + "_PLACEHOLDER", key.toLowerCase());
        }
        byte[] patched = ManifestBinaryUtils.applyTemplate(manifest, values, 5, 25, new LinkedHashMap());
        // Every value ends up in the patched string pool, and none of the replaced names remains.
        List<String> strings = stringPool(patched);
        assertTrue(strings.containsAll(values.values()));
        for (String name : values.keySet()) {
            assertTrue(name, !strings.contains(name));
        }
        // A placeholder that the template lacks makes applyTemplate throw instead of patching
        // partly.
        values.put("APP_DPI_MISSING_PLACEHOLDER", "x");
        try {
            ManifestBinaryUtils.applyTemplate(manifest, values, 5, null, new LinkedHashMap());
            throw new AssertionError("template without the placeholder accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("入口模板缺少占位字符串", expected.getMessage());
        }
    }

    @Test
    public void phoneUploadByQr() throws Exception {
        DpiTransferActivity t = Robolectric.buildActivity(DpiTransferActivity.class).setup().get();
        // Lets the page's own first request settle, then replaces its state with a transfer
        // created here, valid 900 s, so the test knows the upload URL.
        for (int i = 0; i < 500 && t.requestPending; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        JSONObject transfer = TransferService.create(900);
        t.requestPending = false;
        t.transferId = transfer.getString("token");
        t.qrExpiresAt = SystemClock.elapsedRealtime() + 900000;
        // Acts as the phone: with doOutput set, the fixture is sent as the body of a POST to the
        // transfer URL.
        HttpsURLConnection phone = (HttpsURLConnection) new URL(transfer.getString("url")).openConnection();
        phone.setDoOutput(true);
        try (OutputStream out = phone.getOutputStream()) {
            out.write(fixture("guest"));
        }
        assertEquals(200, phone.getResponseCode());
        // One poll finds the upload and finishes with RESULT_OK and a dpi-files URI whose content
        // matches the fixture.
        poll(t);
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        Uri uri = shadowOf(t).getResultIntent().getData();
        assertEquals("com.cyvevel.autodpi.dpi-files", uri.getAuthority());
        try (InputStream in = t.getContentResolver().openInputStream(uri)) {
            assertTrue(java.util.Arrays.equals(fixture("guest"), in.readAllBytes()));
        }
        DpiTransferActivity late = Robolectric.buildActivity(DpiTransferActivity.class).setup().get();
        late.requestPending = false;
        late.transferId = TransferService.create(900).getString("token");
        late.qrExpiresAt = SystemClock.elapsedRealtime() + 900000;
        // A rejection made on the server side shows up as the page's status text.
        TransferService.reject(late.transferId, "不是有效的 APK");
        poll(late);
        assertEquals("不是有效的 APK", late.statusView.getText().toString());
        // After four polls with a token the service does not know, the page reports the upload
        // link as broken.
        for (int i = 0; i < 4; i++) {
            late.transferId = "0000000000000000000000000000000000000000000000000000000000000000";
            poll(late);
        }
        assertEquals("上传连接已断开，请刷新二维码", late.statusView.getText().toString());
        late.transferId = TransferService.create(900).getString("token");
        // A known token with a deadline 1 ms in the past reports the QR code as expired when
        // polled.
        late.qrExpiresAt = SystemClock.elapsedRealtime() - 1;
        poll(late);
        assertEquals("二维码已过期，请刷新二维码", late.statusView.getText().toString());
    }

    static void poll(DpiTransferActivity t) throws Exception {
        // Runs the page's poll step now instead of waiting for its schedule, then idles until
        // requestPending clears, at most 500 × 10 ms.
        t.pollRunnable.run();
        for (int i = 0; i < 500 && t.requestPending; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    // --- helpers: the test plays the user, the document picker and the package installer ---

    DpiApp importApk(String name) throws Exception {
        // Copies the fixture under cacheDir/dpi-incoming and returns its provider URI as the
        // picker result for request 32. It then returns the stored record, or null when the import
        // was refused, expecting every fixture but guest to use the package com.example.<name>.
        File copy = new File(new File(a.getCacheDir(), "dpi-incoming"), name + ".apk");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), fixture(name));
        a.onActivityResult(32, Activity.RESULT_OK, new Intent().setData(uriOf(copy)));
        settle();
        return a.library.loadRecord(SignatureUtils.saltedHash("com.cyvevel.autodpi.dpi.local.p", name.equals("guest") ? "com.example.guest" : "com.example." + name));
    }

    String refusal(String name) throws Exception {
        // A refused import stores no record, and its reason is the latest toast.
        assertNull(importApk(name));
        return ShadowToast.getTextOfLatestToast();
    }

    File build(DpiApp app) throws Exception {
        // Allows unknown sources, packs the app and takes the install request (code 34,
        // INSTALL_PACKAGE, dpi-files URI). The APK behind that URI is then copied to a temp file
        // for inspection.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        a.pendingPackage = app.resolveLocalPath();
        new PackageTask(a, 0).transform(new Result(new Pair(null, allowed())));
        settle();
        ShadowActivity.IntentForResult install = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(34, install.requestCode);
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.intent.getAction());
        assertEquals("com.cyvevel.autodpi.dpi-files", install.intent.getData().getAuthority());
        File apk = File.createTempFile("packed", ".apk");
        try (InputStream in = a.getContentResolver().openInputStream(install.intent.getData())) {
            Files.write(apk.toPath(), in.readAllBytes());
        }
        return apk;
    }

    static void addSigner(PackageInfo info, File apk) throws Exception {
        // Puts the first signer certificate of the built APK on the PackageInfo, so the installed
        // package carries the same signature.
        byte[] cert = new ApkVerifier.Builder(apk).build().verify().getSignerCertificates().get(0).getEncoded();
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature(cert)});
    }

    void installApp(String pkg, String label, byte[] apk, String[] splits) throws Exception {
        // The APK bytes become the sourceDir file, and a non-null splits array marks the app as a
        // split install.
        File file = File.createTempFile(pkg, ".apk");
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = file.getPath();
        info.applicationInfo.splitSourceDirs = splits;
        shadowOf(pm).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    static CloudPolicy allowed() {
        // The policy that both packing tests hand to PackageTask.transform, under which packing
        // goes ahead.
        return new CloudPolicy(true, "", "ok", "", "", "", false, false, "", "", "", "");
    }

    Uri uriOf(File file) {
        // Callers place files under cacheDir/dpi-incoming before asking the dpi-files provider for
        // a URI.
        return FileProvider.getUriForFile(a, "com.cyvevel.autodpi.dpi-files", file);
    }

    File asset(String name) throws Exception {
        // ZipFile needs a real file, so the asset is copied to a temp file first.
        File file = File.createTempFile("asset", name);
        try (InputStream in = a.getAssets().open(name)) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    static List<String> stringPool(byte[] xml) {
        // Walks the binary XML chunks that follow the file header: each chunk's type is its first
        // uint16 and its total size the int32 at offset 4. The walk stops at type 1, the string
        // pool, whose whole chunk is then decoded.
        int offset = ManifestBinaryUtils.getHeaderSize(xml);
        while (ManifestBinaryUtils.readUInt16(offset, xml) != 1) {
            offset += ManifestBinaryUtils.readInt32(offset + 4, xml);
        }
        return ManifestBinaryUtils.readStringPool(java.util.Arrays.copyOfRange(xml, offset, offset + ManifestBinaryUtils.readInt32(offset + 4, xml)));
    }

    byte[] fixture(String name) throws Exception {
        // Fixtures are read from /apk/<name>.apk on the test classpath.
        return getClass().getResourceAsStream("/apk/" + name + ".apk").readAllBytes();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex with two digits per byte. b & 255 keeps the bytes unsigned, so that the
        // result can be compared with DpiApp.sha256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b & 255));
        }
        return hex.toString();
    }

    void settle() throws Exception {
        // Runs at least five idle rounds even when busy is already false, so that work posted by a
        // click gets a chance to start. After that it runs up to 500 rounds of 10 ms while busy
        // stays set.
        for (int i = 0; i < 500 && (i < 5 || a.busy); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void click(Activity activity, String text) throws Exception {
        // Every click is followed by settle, so a caller checks the state after the page's work
        // has finished.
        find(activity, text).performClick();
        settle();
    }

    /**
     * Matches the content description or a TextView's exact text, and the first view in
     * depth-first order wins. A miss fails with the page's texts in the message.
     */
    static View find(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            if (text.equals(view.getContentDescription()) || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return view;
            }
        }
        throw new AssertionError(text + " not in " + texts(activity));
    }

    /**
     * Collects every TextView, buttons and edit fields included, in tree order. A text with line
     * breaks stays a single entry such as "Guest\n200 DPI".
     */
    static List<String> texts(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Pre-order walk: each parent is added before its children.
     */
    static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
