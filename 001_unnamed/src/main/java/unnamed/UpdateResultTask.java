/*
 * Applies the result of a background update step to AppUpdateActivity. Mode 0 ends verification:
 * success marks the download ready, fills the progress bar and starts installation, while failure
 * shows the error view, resets progress and offers a retry. Any other mode ends a parallel
 * download: success removes the stored parallel_downloading flag and finishes, while failure
 * offers a retry and says that completed parts were kept. Both paths clear their busy flag first
 * and return early if the activity is finishing or destroyed. The task changes views, so it has to
 * run on the UI thread.
 */
package unnamed;

import com.cyvevel.oww.update.AppUpdateActivity;

public final class UpdateResultTask implements Runnable {

    public final int mode;
    public final AppUpdateActivity activity;
    public final Exception error;

    public UpdateResultTask(AppUpdateActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        // Any mode other than 0 takes the parallel-download path.
        switch (this.mode) {
            case 0: {
                AppUpdateActivity updateActivity = activity;
                Exception failure = error;
                // The flag is cleared before the lifecycle check, so a finishing activity is not
                // left marked as verifying.
                updateActivity.verifying = false;
                if (updateActivity.isFinishing() || updateActivity.isDestroyed()) {
                    return;
                }

                if (failure == null) {
                    updateActivity.downloadReady = true;
                    updateActivity.progressBar.setProgress(100);
                    updateActivity.setPrimaryAction("安装更新", true);
                    // For a mandatory update the secondary button keeps its text; otherwise it is
                    // relabelled as a later option.
                    if (!updateActivity.mandatory) {
                        updateActivity.secondaryButton.setText("稍后");
                    }

                    updateActivity.setStatus("下载完成并校验通过，请确认系统安装提示");
                    // Installation starts right after the status is set, with no further step in
                    // this task.
                    updateActivity.installUpdate();
                    break;
                }

                AppUtils.showError(updateActivity, updateActivity.errorView);
                updateActivity.progressBar.setProgress(0);
                updateActivity.setPrimaryAction("重试下载", true);
                if (!updateActivity.mandatory) {
                    updateActivity.secondaryButton.setText("稍后");
                }

                String message;
                // A failure without a message falls back to a fixed text asking for a new
                // download.
                if (failure.getMessage() == null) {
                    message = "校验失败，请重新下载";
                } else {
                    message = failure.getMessage();
                }

                updateActivity.setStatus(message);
                break;
            }
            default: {
                AppUpdateActivity updateActivity = activity;
                Exception failure = error;
                // This busy flag is also cleared before the lifecycle check, so it is reset even
                // when the activity is going away.
                updateActivity.parallelDownloading = false;
                if (updateActivity.isFinishing() || updateActivity.isDestroyed()) {
                    return;
                }

                if (failure == null) {
                    // Mode 0 here is MODE_PRIVATE. apply writes asynchronously, and
                    // finishParallelDownload runs without waiting for the write.
                    updateActivity.getSharedPreferences("official_app_update", 0).edit().remove("parallel_downloading")
                            .apply();
                    updateActivity.finishParallelDownload();
                    break;
                }

                updateActivity.setPrimaryAction("重试下载", true);
                if (!updateActivity.mandatory) {
                    updateActivity.secondaryButton.setText("稍后");
                }

                String message;
                if (failure.getMessage() == null) {
                    message = "下载中断，已保留完成分片，点击重试";
                } else {
                    // A failure message gets a suffix saying finished parts were kept and a retry
                    // is possible; with no message, a fixed text says the same.
                    message = failure.getMessage() + "；已保留完成分片，可重试";
                }

                updateActivity.setStatus(message);
                break;
            }
        }
    }
}
