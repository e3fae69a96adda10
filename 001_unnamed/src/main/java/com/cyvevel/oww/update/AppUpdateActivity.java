package com.cyvevel.oww.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackInvokeHandler;
import unnamed.ClickDispatcher;
import unnamed.DelayedTask;
import unnamed.AppUtils;
import unnamed.UpdateMetadata;
import unnamed.UpdateTask;
import unnamed.ViewFactory;

/**
 * The update page: shows a release (intent extras "metadata", the check's answer, and "force"),
 * downloads it through DownloadManager, checks size and SHA-256 and hands it to the installer.
 * DelayedTask 0 polls the download, UpdateTask runs the buttons and the check, DispatchTask2 0
 * shows the check's outcome.
 */
public final class AppUpdateActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public DownloadManager downloadManager;
    public UpdateMetadata release;
    public String metadataJson;
    public boolean forceUpdate;
    public File downloadFile;
    public long downloadId = -1;
    // verifying: the check of a finished download runs; downloadComplete: it passed.
    public boolean verifying;
    public boolean downloadComplete;
    public boolean downloadFinished;
    public boolean downloadCancelled;
    public ProgressBar progressBar;
    public TextView statusView;
    public TextView actionButton;
    public TextView laterButton;

    public static String formatSize(long bytes) {
        return bytes < 1048576 ? String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0) : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.metadataJson = getIntent().getStringExtra("metadata");
        try {
            this.release = UpdateMetadata.parse(this.metadataJson, getPackageName());
        } catch (Exception e) {
            this.release = null;
        }
        if (this.release == null) {
            finish();
            return;
        }
        this.forceUpdate = getIntent().getBooleanExtra("force", false);
        this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        this.downloadFile = AppUtils.downloadTargetFile(this, this.release);
        ViewFactory ui = new ViewFactory(this);
        LinearLayout page = ui.createTitle("发现新版本 " + this.release.version);
        ui.addLabel(page, "安装包 " + formatSize(this.release.fileSize) + (this.forceUpdate ? " · 此版本需要更新后才能继续使用" : ""));
        if (!this.release.releaseNotes.isEmpty()) {
            ui.addCaption(page, "更新内容");
            ui.addLabel(page, this.release.releaseNotes);
        }
        this.progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setMax(100);
        page.addView(this.progressBar);
        this.statusView = ui.createTextView("", 10.5f, ui.textColor);
        page.addView(this.statusView);
        this.actionButton = ui.createButton("下载更新", true, null);
        this.actionButton.setOnClickListener(new ClickDispatcher(0, new UpdateTask(this, 1)));
        page.addView(this.actionButton);
        this.laterButton = ui.createButton("稍后", false, null);
        this.laterButton.setOnClickListener(new ClickDispatcher(0, new UpdateTask(this, 2)));
        page.addView(this.laterButton);
        ViewFactory.buildScreen(ui, page);
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, new BackInvokeHandler(this));
        // A download enqueued for this release by an earlier page is followed again.
        SharedPreferences prefs = getSharedPreferences("official_app_update", MODE_PRIVATE);
        try {
            UpdateMetadata stored = UpdateMetadata.parse(prefs.getString("metadata", ""), getPackageName());
            if (stored != null && stored.sha256.equals(this.release.sha256) && prefs.getLong("download_id", -1) >= 0) {
                this.downloadId = prefs.getLong("download_id", -1);
                onDownloadStarted();
            }
        } catch (Exception ignored) {
        }
        this.handler.post(new DelayedTask(this, 0));
    }

    @Override
    public final void onBackPressed() {
        new BackInvokeHandler(this).onBackInvoked();
    }

    @Override
    public final void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        this.executor.shutdownNow();
        super.onDestroy();
    }

    public final void setStatus(String text) {
        this.statusView.setText(text);
    }

    public final void setActionButton(String text, boolean enabled) {
        this.actionButton.setText(text);
        this.actionButton.setEnabled(enabled);
    }

    public final void onDownloadStarted() {
        this.downloadFinished = false;
        this.progressBar.setProgress(0);
        setActionButton("正在下载…", false);
        setStatus("等待下载服务…");
    }

    /** The file is complete: its size and SHA-256 are checked off the main thread. */
    public final void onDownloadComplete() {
        if (this.verifying) {
            return;
        }
        this.downloadFinished = true;
        this.verifying = true;
        setActionButton("正在校验…", false);
        setStatus("正在校验更新包…");
        this.executor.execute(new UpdateTask(this, 3));
    }

    public final void startInstall() {
        File apk = AppUtils.verifiedApkFile(this, this.release);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".dpi-files", apk), "application/vnd.android.package-archive");
        startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** "Later" on an optional release: the page closes and this version is not offered again unasked. */
    public final void dismiss() {
        this.downloadCancelled = true;
        getSharedPreferences("official_app_update", MODE_PRIVATE).edit().putString("deferred", this.release.version).apply();
        finish();
    }
}
