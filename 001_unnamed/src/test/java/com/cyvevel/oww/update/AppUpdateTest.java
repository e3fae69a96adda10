/*
 * Robolectric tests of the in-app update flow: the stub service's answer is parsed and checked
 * into UpdateMetadata, signing in on the main page starts AppUpdateActivity or ends in a failure
 * toast, a download must pass its SHA-256 check before an install intent is sent, and the forced
 * and optional pages are dismissed differently. Helpers build a minimal APK, pump the main looper
 * until a condition holds, find views by their text, and open the update page with the answer as
 * its "metadata" extra.
 */
package com.cyvevel.oww.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevel.autodpi.MainActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.DownloadHost;
import stubs.UpdateService;
import unnamed.UpdateCheckResultTask;
import unnamed.UpdateMetadata;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    static final String PKG = "com.cyvevel.autodpi";

    @org.junit.Before
    public void clearProviderRoots() throws Exception {
        stubs.FileProviderReset.reset();
    }

    /**
     * Builds a zip whose single AndroidManifest.xml entry holds 64 zero bytes, which is enough for
     * the stub service to hash, size and serve as the APK.
     */
    static byte[] apk() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[64]);
        }
        return bytes.toByteArray();
    }

    /**
     * Polls up to 200 rounds. Each round advances the main looper by one simulated second and
     * sleeps 20 ms so background threads can finish. That covers about 200 simulated seconds and 4
     * real seconds before the final assert fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string, or null if
     * there is none. For a view that is not a ViewGroup, the loop ends at once.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Taps the 同意并继续 button on a freshly set-up MainActivity, then pauses and resumes it so its
     * resume path runs after consent.
     */
    static MainActivity mainPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        find(main.get().getWindow().getDecorView(), "同意并继续").performClick();
        return main.pause().resume().get();
    }

    /**
     * The answer is always built for installed version 2.0.3; only the force flag varies.
     */
    static AppUpdateActivity page(UpdateService service, boolean force) throws Exception {
        Intent intent = new Intent().putExtra("metadata", service.answer(PKG, "2.0.3").toString()).putExtra("force", force);
        return Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
    }

    @Test
    public void answerIsValidated() throws Exception {
        JSONObject answer = new UpdateService(PKG, "2.1", "optional", apk()).answer(PKG, "2.0.3");
        UpdateMetadata release = UpdateMetadata.parse(answer.toString(), PKG);
        // With release 2.1 marked optional, 2.0.3 gets an update that is not forced. 2.1.0 gets
        // none, so 2.1 and 2.1.0 do not compare as older and newer.
        assertTrue(release.isUpdateAvailable("2.0.3") && !release.isForced("2.0.3") && !release.isUpdateAvailable("2.1.0"));
        // force_update_below 2.0.5 makes 2.0.3 forced, even though the release itself is marked
        // optional.
        answer.getJSONObject("release").put("force_update_below", "2.0.5");
        assertTrue(UpdateMetadata.parse(answer.toString(), PKG).isForced("2.0.3"));
        // Each pair overwrites one release field: download_url, a two-character sha256, a zero
        // file_size, or a non-numeric version. Each is applied to a fresh copy, so only one field
        // is wrong at a time, and each must make parse throw.
        for (String[] bad : new String[][]{{"download_url", "https://evil.example/owwapp/app-download.php?id=1"}, {"sha256", "00"}, {"file_size", "0"}, {"version", "2.x"}}) {
            JSONObject copy = new JSONObject(answer.toString());
            copy.getJSONObject("release").put(bad[0], bad[1]);
            assertThrows(IllegalArgumentException.class, () -> UpdateMetadata.parse(copy.toString(), PKG));
        }
        // The same valid answer is rejected when parsed for a package it was not issued for.
        assertThrows(IllegalArgumentException.class, () -> UpdateMetadata.parse(answer.toString(), "other.app"));
    }

    @Test
    public void checkOpensUpdatePageOrReportsFailure() throws Exception {
        UpdateService service = new UpdateService(PKG, "2.1.0", "optional", apk());
        MainActivity main = mainPage();
        // Signing in alone must lead to a check that opens the update page carrying version 2.1.0.
        main.updates.setLoggedIn(true);
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2.1.0", UpdateMetadata.parse(started.getStringExtra("metadata"), PKG).version);
        // With the service down, a check(true) must end in the 无法检查更新，请稍后重试 toast.
        service.down = true;
        main.updates.enabled = true; // still signed in, whatever the account sync reported meanwhile
        main.updates.check(true);
        await(() -> "无法检查更新，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadIsVerifiedThenInstalled() throws Exception {
        UpdateService service = new UpdateService(PKG, "2.1.0", "optional", apk());
        // The first download serves zero bytes of the right length, so the size matches but the
        // hash does not. The page must offer 重试下载 and mention SHA-256 in its status.
        service.servedBytes = new byte[service.apk.length];
        AppUpdateActivity page = page(service, false);
        page.actionButton.performClick();
        DownloadHost.complete(page, page.downloadId);
        await(() -> "重试下载".contentEquals(page.actionButton.getText()));
        assertTrue(page.statusView.getText().toString().contains("SHA-256"));
        // After the real bytes are served, a retry ends in an install intent with the APK MIME
        // type and a URI under the PKG + ".dpi-files" authority.
        service.servedBytes = service.apk;
        page.actionButton.performClick();
        DownloadHost.complete(page, page.downloadId);
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(PKG + ".dpi-files", install.getData().getAuthority());
    }

    @Test
    public void forcedUpdateLeavesAppOptionalIsRemembered() throws Exception {
        UpdateService service = new UpdateService(PKG, "2.1.0", "force", apk());
        AppUpdateActivity forced = page(service, true);
        // Back on a forced page finishes it.
        forced.onBackPressed();
        assertTrue(forced.isFinishing());
        service = new UpdateService(PKG, "2.1.0", "optional", apk());
        AppUpdateActivity optional = page(service, false);
        // Tapping 稍后 finishes the optional page. After that, the same answer run through
        // UpdateCheckResultTask with false starts nothing, while with true it still opens the
        // page.
        find(optional.getWindow().getDecorView(), "稍后").performClick();
        assertTrue(optional.isFinishing());
        MainActivity main = mainPage();
        String json = service.answer(PKG, "2.0.3").toString();
        new UpdateCheckResultTask(main.updates, false, UpdateMetadata.parse(json, PKG), "2.0.3", json).run();
        assertNull(shadowOf(main).getNextStartedActivity());
        new UpdateCheckResultTask(main.updates, true, UpdateMetadata.parse(json, PKG), "2.0.3", json).run();
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }
}
