/*
 * Runs one of four update-screen actions picked by the action code. 0 starts the install. 1
 * installs, reuses a verified file, or enqueues a DownloadManager download. 2 closes or dismisses
 * like the back gesture. Any other code verifies the downloaded file and posts the outcome to the
 * activity's handler. The download path reads and writes the activity's downloadId, verifying,
 * downloadComplete and the "official_app_update" preferences.
 */
package unnamed;

import android.app.DownloadManager;
import android.net.Uri;

import com.cyvevel.oww.update.AppUpdateActivity;

import java.io.File;
import java.io.IOException;

public final class UpdateTask implements Runnable {
    public final int action;
    public final AppUpdateActivity activity;

    public UpdateTask(AppUpdateActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int action = this.action;
        AppUpdateActivity activity = this.activity;
        Exception error = null;
        switch (action) {
            case 0:
                activity.startInstall();
                return;
            case 1:
                // Once downloadComplete is set, the install starts directly and nothing is
                // downloaded again.
                if (activity.downloadComplete) {
                    activity.startInstall();
                    return;
                }
                // A new download starts only when none is enqueued and no verification is running.
                // Otherwise the tap does nothing.
                if (activity.downloadId < 0 && !activity.verifying) {
                    // A verified APK left from earlier is used directly, skipping the network.
                    if (AppUtils.verifiedApkFile(activity, activity.release).isFile()) {
                        activity.onDownloadComplete();
                        return;
                    }
                    // Metadata saved by an earlier download whose hash differs from the current
                    // release has its files discarded. Unreadable stored metadata is ignored.
                    String string = activity.getSharedPreferences("official_app_update", 0).getString("metadata", "");
                    try {
                        UpdateMetadata storedMetadata = UpdateMetadata.parse(string, activity.getPackageName());
                        if (storedMetadata != null && !storedMetadata.sha256.equals(activity.release.sha256)) {
                            AppUtils.discardDownload(activity, storedMetadata);
                        }
                    } catch (Exception unused) {
                    }
                    try {
                        // getExternalFilesDir returns null when shared storage is not available.
                        if (activity.getExternalFilesDir(null) == null) {
                            throw new IOException("更新存储不可用");
                        }
                        File file = AppUtils.downloadTargetFile(activity, activity.release);
                        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                            throw new IOException("无法创建更新目录");
                        }
                        // An old file at the target path is removed first, so DownloadManager
                        // writes a fresh copy.
                        if (file.exists() && !file.delete()) {
                            throw new IOException("无法替换旧更新包");
                        }
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(activity.release.downloadUrl));
                        request.setTitle("应用更新 " + activity.release.version);
                        request.setMimeType("application/vnd.android.package-archive");
                        request.setNotificationVisibility(1);
                        // The file is named by the release hash, so each release gets its own
                        // path.
                        request.setDestinationInExternalFilesDir(activity, null, "official-updates/" + activity.release.sha256 + ".apk");
                        activity.downloadId = activity.downloadManager.enqueue(request);
                        // Saves the metadata and download id so a later session can find this
                        // download, and drops any "deferred" mark.
                        activity.getSharedPreferences("official_app_update", 0).edit().putString("metadata", activity.metadataJson).putLong("download_id", activity.downloadId).remove("deferred").apply();
                        activity.onDownloadStarted();
                        return;
                    } catch (Exception e) {
                        // Resetting to -1 lets the next tap pass the downloadId check above and
                        // retry.
                        activity.downloadId = -1L;
                        activity.setActionButton("重试下载", true);
                        activity.setStatus("无法开始下载，请检查网络和存储空间");
                        return;
                    }
                }
                return;
            case 2:
                if (activity.forceUpdate) {
                    activity.finishAffinity();
                    return;
                } else {
                    activity.dismiss();
                    return;
                }
            default:
                try {
                    AppUtils.verifyDownload(activity, activity.release);
                } catch (Exception e2) {
                    error = e2;
                }
                // error stays null when verification succeeds, and that null marks success for
                // DispatchTask2.
                activity.handler.post(new DispatchTask2(activity, error, 0));
                return;
        }
    }
}
