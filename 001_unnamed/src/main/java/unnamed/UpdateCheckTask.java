/*
 * Runs one step of an update check, chosen by mode. Mode 0 fetches update metadata over HTTP for
 * this package and version and reads the body. It then posts either an UpdateCheckResultTask or a
 * mode 1 copy of itself to the checker's handler. Any other mode is the failure step: it clears
 * running and rerunPending on the shared UpdateChecker, backdates lastCheck and may show a toast.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class UpdateCheckTask implements Runnable {
    public final int mode;
    public final UpdateChecker state;
    public final boolean force;

    public UpdateCheckTask(UpdateChecker state, boolean force, int mode) {
        this.mode = mode;
        this.state = state;
        this.force = force;
    }

    @Override
    public final void run() {
        final boolean forced = this.force;
        final UpdateChecker updateChecker = this.state;
        switch (this.mode) {
            case 0:
                Handler handler = updateChecker.handler;
                Context context = updateChecker.context;
                HttpURLConnection connection = null;
                try {
                    try {
                        // A null versionName makes URLEncoder.encode throw, so it takes the
                        // failure path like any network error.
                        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                        URL url = new URL("https://updates.example/app/app-update.php?package=" + context.getPackageName() + "&version=" + URLEncoder.encode(versionName, "UTF-8"));
                        connection = (HttpURLConnection) url.openConnection();
                        // Connecting and reading each give up after 10,000 ms. Redirects are not
                        // followed, so a 3xx response fails just like any status other than 200.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        connection.setInstanceFollowRedirects(false);
                        if (connection.getResponseCode() != 200) {
                            throw new IOException("Update service unavailable");
                        }
                        String json;
                        try (InputStream inputStream = connection.getInputStream();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                // The limit is checked before each write, so the buffered body
                                // never exceeds 65,536 bytes; for example, 63,000 bytes buffered
                                // plus a 4,096-byte read is rejected.
                                if (output.size() + read > 65536) {
                                    throw new IOException("Metadata too large");
                                }
                                output.write(buffer, 0, read);
                            }
                            json = output.toString("UTF-8");
                        }
                        // The result goes through the handler so UpdateCheckResultTask runs on the
                        // handler's thread, and it keeps the original force flag.
                        handler.post(new UpdateCheckResultTask(updateChecker, forced, UpdateMetadata.parse(json, context.getPackageName()), versionName, json));
                    } catch (Exception e) {
                        // Any failure, including a parse error in UpdateMetadata.parse, reposts this task
                        // in mode 1 with the same force flag.
                        handler.post(new UpdateCheckTask(updateChecker, forced, 1));
                    }
                } finally {
                    // Runs on success and on failure, after the result or failure task has been
                    // posted.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            default:
                Activity activity = updateChecker.context;
                // Marks the check as finished before deciding whether to show the toast.
                updateChecker.running = false;
                boolean showToast = true;
                // The toast shows if either this check or a pending one was forced. rerunPending
                // is cleared in both cases.
                if (!this.force && !updateChecker.rerunPending) {
                    showToast = false;
                }
                updateChecker.rerunPending = false;
                // Subtracting 1,740,000 ms (29 minutes) from elapsedRealtime records the last
                // check as 29 minutes ago.
                updateChecker.lastCheck = SystemClock.elapsedRealtime() - 1740000L;
                // The toast is skipped unless the activity is resumed and not destroyed.
                if (showToast && updateChecker.active && !activity.isDestroyed()) {
                    Toast.makeText(activity, "无法检查更新，请稍后重试", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
