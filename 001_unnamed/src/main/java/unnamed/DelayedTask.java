/*
 * Runs one of five polling loops chosen by taskKind, each casting target to the matching screen or
 * service. Kind 0 tracks an update download, 1 refreshes the authorization screen, 2 resolves and
 * applies a DPI and syncs orders for the automation service, 3 re-checks the accessibility
 * service, and any other kind refreshes the main screen. Each loop re-posts this same Runnable on
 * the target's handler, so one instance keeps polling until its own stop condition holds. A
 * taskKind that does not match the target's type fails with ClassCastException.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.os.Handler;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.AutomationService;
import com.cyvevel.autodpi.DpiAccessibilityService;
import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.oww.update.AppUpdateActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DelayedTask implements Runnable {
    public final int taskKind;
    public final ContextWrapper target;

    public DelayedTask(ContextWrapper target, int taskKind) {
        this.taskKind = taskKind;
        this.target = target;
    }

    @Override
    public final void run() {
        long delayMillis;
        switch (this.taskKind) {
            case 0:
                AppUpdateActivity activity = (AppUpdateActivity) this.target;
                // The download is checked only while an id is set and it has neither finished nor
                // been cancelled; otherwise the loop just keeps re-posting.
                if (activity.downloadId >= 0 && !activity.downloadFinished && !activity.downloadCancelled) {
                    try {
                        Cursor cursor = activity.downloadManager.query(new DownloadManager.Query().setFilterById(activity.downloadId));
                        try {
                            // No row for the id means the system no longer knows the download: the
                            // stored id is cleared in memory and in the "official_app_update"
                            // preferences, and the retry button is shown.
                            if (cursor == null || !cursor.moveToFirst()) {
                                activity.downloadId = -1;
                                activity.getSharedPreferences("official_app_update", 0).edit().remove("download_id").apply();
                                activity.setActionButton("\u91cd\u8bd5\u4e0b\u8f7d", true);
                                if (!activity.forceUpdate) {
                                    activity.laterButton.setText("\u7a0d\u540e");
                                }
                                activity.setStatus("\u4e0b\u8f7d\u4efb\u52a1\u5df2\u4e2d\u65ad\uff0c\u8bf7\u91cd\u8bd5");
                            } else {
                                int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                                long soFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                                // Status values are DownloadManager's: 8 is successful, 16 failed,
                                // 4 paused and 1 pending; anything else is treated as running.
                                if (status == 8) {
                                    activity.onDownloadComplete();
                                } else if (status != 16) {
                                    // Percent is capped at 100. Example: 5,242,880 bytes of a
                                    // 10,485,760-byte file gives 524,288,000 / 10,485,760 = 50.
                                    int percent = (int) Math.min(100L, (soFar * 100) / activity.release.fileSize);
                                    activity.progressBar.setProgress(percent);
                                    StringBuilder message;
                                    if (status == 4) {
                                        message = new StringBuilder();
                                        activity.setStatus(message.append("\u4e0b\u8f7d\u5df2\u6682\u505c\uff0c\u7b49\u5f85\u7f51\u7edc \u00b7 ").append(String.valueOf(percent)).append("%").toString());
                                    } else if (status == 1) {
                                        activity.setStatus("\u7b49\u5f85\u4e0b\u8f7d\u670d\u52a1\u2026");
                                    } else {
                                        message = new StringBuilder();
                                        activity.setStatus(message.append("\u6b63\u5728\u4e0b\u8f7d ").append(String.valueOf(percent)).append("% \u00b7 ").append(AppUpdateActivity.formatSize(soFar)).append("/").append(AppUpdateActivity.formatSize(activity.release.fileSize)).toString());
                                    }
                                } else {
                                    // A failed download is also removed from DownloadManager
                                    // before the id is forgotten, so a retry starts a new entry.
                                    activity.downloadManager.remove(activity.downloadId);
                                    activity.downloadId = -1;
                                    activity.getSharedPreferences("official_app_update", 0).edit().remove("download_id").apply();
                                    activity.setActionButton("\u91cd\u8bd5\u4e0b\u8f7d", true);
                                    if (!activity.forceUpdate) {
                                        activity.laterButton.setText("\u7a0d\u540e");
                                    }
                                    activity.setStatus("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                                }
                            }
                        } catch (Throwable e) {
                            // The cursor is closed on the error path too, and a close failure is
                            // attached as suppressed so the first error is the one rethrown.
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Throwable th2) {
                                    e.addSuppressed(th2);
                                }
                            }
                            throw e;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (RuntimeException e2) {
                        // Any RuntimeException from the query or from reading the row only changes
                        // the status text; polling carries on below.
                        activity.setStatus("\u6b63\u5728\u7b49\u5f85\u7cfb\u7edf\u4e0b\u8f7d\u670d\u52a1\u2026");
                    }
                }
                // Polling every second stops only once the activity is finishing.
                if (!activity.isFinishing()) {
                    activity.handler.postDelayed(this, 1000);
                    return;
                }
                return;
            case 1:
                AuthorizationActivity authorizationActivity = (AuthorizationActivity) this.target;
                // A permission check result of 0 is PackageManager.PERMISSION_GRANTED; once the
                // permission is granted while the ADB page shows, the panel is rebuilt.
                if (authorizationActivity.showingAdbPage && authorizationActivity.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                    authorizationActivity.buildAdbPanel();
                }
                // showingAdbPage is read again here, after buildAdbPanel may have run.
                if (!authorizationActivity.showingAdbPage) {
                    authorizationActivity.refreshStatus();
                }
                // The loop stops when the activity is paused or finishing.
                if (authorizationActivity.resumed && !authorizationActivity.isFinishing()) {
                    authorizationActivity.mainHandler.postDelayed(this, 1000);
                    return;
                }
                return;
            case 2:
                AutomationService serviceTarget = (AutomationService) this.target;
                // A destroyed service ends this loop, since nothing is re-posted.
                if (!serviceTarget.destroyed) {
                    long now = System.currentTimeMillis();
                    DpiSettings settings = serviceTarget.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    long previewUntil = settings.prefs.getLong("preview_until", 0);
                    // A preview whose end time has passed is cleared and the DPI saved in
                    // "preview_previous" is applied again. While a preview is still running, no
                    // DPI is resolved on this tick.
                    if (previewUntil > 0 && now >= previewUntil) {
                        settings = serviceTarget.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        settings.setPreviewUntil(0L);
                        serviceTarget.runIfReady(serviceTarget.settings.prefs.getInt("preview_previous", 0));
                    } else if (previewUntil == 0) {
                        int targetDpi;
                        resolve:
                        {
                            // All four conditions must hold for per-app rules to apply; if any
                            // fails, the default DPI is used below.
                            if (serviceTarget.settings.prefs.getBoolean("enabled", false)
                                    && serviceTarget.settings.isConsentGranted() && AppUtils.accessibilityConnected
                                    && serviceTarget.cloud.isLicenseValid()) {
                                targetDpi = serviceTarget.settings.getDefaultDpi();
                                String foregroundPackage = AppUtils.foregroundPackage;
                                boolean keyboardShown = AppUtils.keyboardShown;
                                boolean keyboardSetting = serviceTarget.settings.prefs.getBoolean("keyboard", true);
                                List rules = serviceTarget.settings.getRules();
                                boolean premium = serviceTarget.cloud.isPremium();
                                // With the keyboard showing and the "keyboard" setting on, rules
                                // are skipped and the default DPI is kept.
                                if (keyboardShown && keyboardSetting) {
                                    break resolve;
                                }
                                if (!premium) {
                                    // Only the first two rules are used
                                    List limited;
                                    if (2 < rules.size()) {
                                        ArrayList firstTwo = new ArrayList<>(2);
                                        limited = firstTwo;
                                        Iterator iterator = rules.iterator();
                                        int count = 0;
                                        while (iterator.hasNext()) {
                                            firstTwo.add(iterator.next());
                                            if (++count == 2) {
                                                break;
                                            }
                                        }
                                        int size = firstTwo.size();
                                        if (size == 0) {
                                            limited = java.util.Collections.EMPTY_LIST;
                                        } else if (size == 1) {
                                            limited = Collections.singletonList(firstTwo.get(0));
                                        }
                                    } else {
                                        limited = kotlin.collections.CollectionsKt.toList(rules);
                                    }
                                    rules = limited;
                                }
                                // The first enabled rule whose package equals the foreground
                                // package wins; with no match, the default DPI stays.
                                DpiRule match = null;
                                for (Object item : rules) {
                                    DpiRule rule = (DpiRule) item;
                                    if (rule.enabled && rule.packageName.equals(foregroundPackage)) {
                                        match = rule;
                                        break;
                                    }
                                }
                                if (match != null) {
                                    targetDpi = match.dpi;
                                }
                                break resolve;
                            }
                            targetDpi = serviceTarget.settings.getDefaultDpi();
                        }
                        serviceTarget.runIfReady(targetDpi);
                    }
                    // Orders less than a day old (86,400,000 ms) get a recheck delay: 15 s under
                    // five minutes, 60 s after that. Example: created 120,000 ms ago gives 15,000;
                    // two hours ago gives 60,000. A future timestamp makes sinceOrder negative, so
                    // it gets no delay.
                    long sinceOrder = now - serviceTarget.settings.prefs.getLong("order_created", 0);
                    Long recheckDelay = null;
                    if (sinceOrder >= 0 && sinceOrder < 86400000) {
                        recheckDelay = Long.valueOf(sinceOrder < 300000 ? 15000L : 60000L);
                    }
                    // A pending order that is no longer in its one-day window is dropped.
                    if (!StringUtils.isBlank(serviceTarget.settings.getPendingOrder()) && recheckDelay == null) {
                        serviceTarget.settings.setPendingOrder("");
                    }
                    // lastRefreshTime holds the earliest time of the next sync, and running stops
                    // a second sync from starting while this one is pending.
                    if (now >= serviceTarget.lastRefreshTime && !serviceTarget.running && serviceTarget.settings.isConsentGranted()) {
                        serviceTarget.running = true;
                        // The next sync comes after the recheck delay when an order is pending (60
                        // s if outside the window), otherwise after 900,000 ms (15 minutes).
                        long refreshDelay = 60000;
                        if (!StringUtils.isBlank(serviceTarget.settings.getPendingOrder())) {
                            refreshDelay = recheckDelay != null ? recheckDelay.longValue() : 60000;
                        } else {
                            refreshDelay = 900000;
                        }
                        serviceTarget.lastRefreshTime = now + refreshDelay;
                        EncryptedLicenseStore encryptedLicenseStore = serviceTarget.cloud;
                        if (encryptedLicenseStore != null) {
                            encryptedLicenseStore.syncOrders(serviceTarget.auth, new ServiceErrorHandler(serviceTarget));
                        } else {
                            AppUtils.throwUninitialized("cloud");
                            throw null;
                        }
                    }
                    // With the feature enabled, or with an order or preview pending, the tick
                    // repeats every 800 ms.
                    if (!serviceTarget.settings.prefs.getBoolean("enabled", false)) {
                        if (!StringUtils.isBlank(serviceTarget.settings.getPendingOrder()) || serviceTarget.settings.prefs.getLong("preview_until", 0) != 0) {
                            serviceTarget.mainHandler.postDelayed(this, 800);
                            return;
                        }
                        // Otherwise this tick hands itself to a ServiceTickTask on the worker and
                        // does not re-post here.
                        serviceTarget.worker.execute(new ServiceTickTask(this, serviceTarget));
                        return;
                    }
                    serviceTarget.mainHandler.postDelayed(this, 800);
                    return;
                }
                return;
            case 3:
                DpiAccessibilityService accessibilityService = (DpiAccessibilityService) this.target;
                // The accessibility service re-runs its event handling with a null event every 800
                // ms with no stop condition.
                accessibilityService.handleEvent(null);
                accessibilityService.mainHandler.postDelayed(this, 800);
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                // updateChecked blocks a second density read until DispatchTask2 tag 4 clears it.
                if (mainActivity.showingMain && !mainActivity.updateChecked) {
                    mainActivity.updateChecked = true;
                    mainActivity.executor.execute(new CallbackTask(2, mainActivity));
                }
                if (mainActivity.needPermissionRefresh) {
                    mainActivity.showPermissionsPage();
                }
                Handler handler = mainActivity.handler;
                if (mainActivity.needPermissionRefresh) {
                    delayMillis = 1000;
                } else {
                    delayMillis = 2500;
                }
                // The main screen is polled every second while a permission refresh is needed,
                // otherwise every 2.5 seconds.
                handler.postDelayed(this, delayMillis);
                return;
        }
    }
}
