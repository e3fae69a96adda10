/*
 * Shows an upload page with a QR-code status and, while the activity is resumed and a transfer id
 * is known, polls every two seconds on the main thread through TransferPollTask. Network calls go
 * through apiRequest, which opens an authorized HTTPS request to the transfer API and passes the
 * connection to a Transformer. downloadApk uses it to stream a file into the cache and verify its
 * size and SHA-256. The fields transferId, requestPending, resumed and pollAttempts are the state
 * shared by the page, the poll scheduling and the lifecycle callbacks.
 */
package com.cyvevel.autodpi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import unnamed.AuthRequestAction;
import unnamed.AuthStepHandler;
import unnamed.TransferPollTask;
import unnamed.ArchiveMapper;
import unnamed.DownloadToFile;
import unnamed.ErrorThrower;
import unnamed.ByteArrays;
import unnamed.PatternHolder;
import unnamed.SessionManager;
import unnamed.TransferPageAction;
import unnamed.Transformer;
import unnamed.ViewFactory;

public final class DpiTransferActivity extends Activity {
    public static final PatternHolder sha256Pattern = new PatternHolder("[a-f0-9]{64}");
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The handler is bound to the main looper, so pollRunnable runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final TransferPollTask pollRunnable = new TransferPollTask(this);
    public SessionManager auth;
    public ViewFactory ui;
    public String transferId;
    public TextView statusView;
    /**
     * True while the page's auth request is in flight; schedulePoll posts nothing while it is set.
     */
    public boolean requestPending;
    public boolean resumed;
    public int pollAttempts;
    public long qrExpiresAt;

    public static Object apiRequest(String action, String token, Transformer work) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(
                "https://api.autodpi.example/owwapp/auto-dpi/apk-api.php?action=".concat(action)).openConnection();
            // The connection allows 7 s to connect and 18 s per read. Redirects are not followed,
            // so a 3xx response fails the HTTP_OK check below.
            c.setConnectTimeout(7000);
            c.setReadTimeout(18000);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Authorization", "Bearer " + token);
            try {
                if (c.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    throw new IllegalStateException("传输服务暂不可用");
                }
                // The Transformer reads the open connection and its return value becomes the
                // result. disconnect runs afterwards whether it returns or throws.
                return work.transform(c);
            } finally {
                c.disconnect();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final File downloadApk(String token, long size, String sha256) {
        try {
            // Sizes under 128 bytes and any hash that is not exactly 64 lowercase hex characters
            // are rejected before the disk is touched.
            if (size < 128 || !Pattern.compile("[a-f0-9]{64}").matcher(sha256).matches()) {
                ErrorThrower.throwIllegalArgument("Failed requirement.");
                return null;
            }
            File dir = new File(getCacheDir(), "dpi-incoming");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                ErrorThrower.fail("Check failed.");
                return null;
            }
            // This keeps 32 MiB (32 << 20 = 33,554,432 bytes) free: with 100 MiB usable, at most
            // 68 MiB can be received.
            if (size > dir.getUsableSpace() - (32 << 20)) {
                ErrorThrower.fail("手表空间不足，无法接收 APK");
                return null;
            }
            File[] leftover = dir.listFiles();
            if (leftover != null) {
                // delete received files older than an hour
                List<File> stale = new ArrayList<>();
                for (File old : leftover) {
                    if (System.currentTimeMillis() - old.lastModified() > 3600000) stale.add(old);
                }
                for (File old : stale) {
                    old.delete();
                }
            }
            // A fresh temp name is created for each call, so repeated downloads never share a
            // file.
            File file = File.createTempFile("received-", ".apk", dir);
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // DownloadToFile writes the body into the file while feeding the digest, and it
                // returns the byte count, which must equal the announced size.
                long read = ((Number) apiRequest("download", token, new DownloadToFile(file, size, digest))).longValue();
                // The digest bytes are joined through ArchiveMapper into a string that must equal
                // the expected sha256 exactly.
                if (read != size || !ByteArrays.joinToString(digest.digest(), new ArchiveMapper(1)).equals(sha256)) {
                    throw new IllegalStateException("传输文件校验失败");
                }
                return file;
            } catch (Exception e) {
                // The partial or mismatched file is removed before the failure propagates, so only
                // a file that passed both checks is returned.
                file.delete();
                throw e;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Always cancels a queued poll first, so at most one is pending. A new poll is posted 2 s
     * later only while resumed, with a transfer id, and with no request pending.
     */
    public final void schedulePoll() {
        handler.removeCallbacks(pollRunnable);
        if (!resumed || transferId == null || requestPending) return;
        handler.postDelayed(pollRunnable, 2000);
    }

    public final void showUploadPage() {
        handler.removeCallbacks(pollRunnable);
        // Clearing the id stops polling until a new transfer id is set, and pollAttempts restarts
        // at zero for that transfer.
        transferId = null;
        pollAttempts = 0;
        LinearLayout page = ui.createTitle("手机扫码上传 APK");
        statusView = ui.createTextView("正在生成二维码", 11, ui.accentColor);
        statusView.setGravity(Gravity.CENTER);
        page.addView(statusView);
        page.addView(ui.createButton("刷新二维码", false, new TransferPageAction(this, 0)));
        page.addView(ui.createButton("取消", false, new TransferPageAction(this, 1)));
        ViewFactory.buildScreen(ui, page);
        // This is set before enqueueing so that no poll is scheduled while the request is
        // outstanding.
        requestPending = true;
        auth.enqueue(
            new AuthStepHandler(this, page, 5),
            new AuthRequestAction(auth, 1));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        auth = new SessionManager(this);
        ui = new ViewFactory(this);
        showUploadPage();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Restarts the polling that onPause cancelled, if the conditions in schedulePoll allow it.
        schedulePoll();
    }

    @Override
    public final void onPause() {
        resumed = false;
        handler.removeCallbacks(pollRunnable);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // A null token removes every callback and message on this handler, not only the poll.
        handler.removeCallbacksAndMessages(null);
        auth.close();
        executor.shutdownNow();
        super.onDestroy();
    }

    // Throws any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
