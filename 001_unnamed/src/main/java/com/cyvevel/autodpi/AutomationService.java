/*
 * Foreground service that applies display densities through DisplayDensityController on a single
 * worker thread, using values from DpiSettings. onCreate builds the settings, controller, session
 * manager and license store, then shows a silent ongoing notification with open and
 * stop-and-restore actions and posts pollTask. onStartCommand handles three actions: stop disables
 * rules and clears the preview and pending order before restoring the default DPI, refresh zeroes
 * lastRefreshTime, and restore reapplies the default DPI. onDestroy marks the service destroyed,
 * clears main-thread callbacks, releases the session manager and queues a final task before
 * shutting the worker down.
 */
package com.cyvevel.autodpi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.SessionManager;
import unnamed.DelayedTask;
import unnamed.DisplayDensityController;
import unnamed.ControllerActionTask;
import unnamed.DpiSettings;
import unnamed.EncryptedLicenseStore;
import unnamed.ServiceTickTask;
import unnamed.AppUtils;

public final class AutomationService extends Service {
    public static final int DEFAULT_FLAGS = 0;
    public static final int SERVICE_ID = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Density changes run here one at a time, in submission order, off the main thread.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final DelayedTask pollTask = new DelayedTask(this, 2);
    public DpiSettings settings;
    public DisplayDensityController controller;
    public SessionManager auth;
    public EncryptedLicenseStore cloud;
    /**
     * The refresh action resets this to 0.
     */
    public long lastRefreshTime;
    public boolean running;
    /**
     * Set at the start of onDestroy.
     */
    public boolean destroyed;

    /**
     * Densities of zero or below are ignored, and so are calls while the secure-settings
     * permission is missing. For example, a default DPI of 0 makes stop and restore do nothing to
     * the display. A null controller means onCreate has not run, and fails through
     * throwUninitialized.
     */
    public void runIfReady(final int density) {
        if (density <= 0) return;
        DisplayDensityController controller = this.controller;
        if (controller != null) {
            if (controller.hasSecureSettingsPermission()) {
                worker.execute(new ControllerActionTask(this, density));
            }
            return;
        }
        AppUtils.throwUninitialized("controller");
        throw null;
    }

    public void applyDensity(int density) {
        runIfReady(density);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = new DpiSettings(this);
        controller = new DisplayDensityController(this);
        auth = new SessionManager(this);
        cloud = new EncryptedLicenseStore(this);
        Object systemService = getSystemService("notification");
        systemService.getClass();
        NotificationManager manager = (NotificationManager) systemService;
        // IMPORTANCE_LOW makes the notification silent.
        manager.createNotificationChannel(new NotificationChannel("automation", "DPI 自动化", NotificationManager.IMPORTANCE_LOW));
        // Recent Android versions require a
        // mutability flag here.
        PendingIntent openIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Sends the stop action back to this service's onStartCommand when the notification button
        // is tapped.
        PendingIntent stopIntent = PendingIntent.getService(this, 1, new Intent(this, AutomationService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notificationBuilder = new Notification.Builder(this, "automation");
        Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_app)
                .setContentTitle("AUTO_DPI")
                .setContentText("DPI 规则与支付状态服务")
                .setOngoing(true)
                .setContentIntent(openIntent)
                .addAction(0, "停止并恢复", stopIntent)
                .build();
        // The notification is posted under id 41, which a later startForeground call with the same
        // id would replace.
        startForeground(41, notification);
        // Posted once per service instance; onDestroy removes it with every other main-handler
        // callback.
        mainHandler.post(pollTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // A null intent or action skips the switch and just returns START_STICKY.
        action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Hash codes of "stop", "refresh" and "restore"
            int hashCode = action.hashCode();
            switch (hashCode) {
                // Each case repeats the equals check, because different strings can share a hash
                // code.
                case 3540994:
                    if (action.equals("stop")) {
                        DpiSettings settings2 = this.settings;
                        if (settings2 != null) {
                            // Rules are disabled first, then the preview deadline and pending
                            // order are cleared, and only then is the default DPI applied.
                            settings2.setEnabled(false);
                        } else {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        DpiSettings settings4 = this.settings;
                        if (settings4 != null) {
                            settings4.setPreviewUntil(0L);
                            settings4.setPendingOrder("");
                            DpiSettings settings5 = this.settings;
                            if (settings5 != null) {
                                runIfReady(settings5.getDefaultDpi());
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        } else {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                    }
                    break;
                case 1085444827:
                    if (action.equals("refresh")) lastRefreshTime = 0L;
                    break;
                case 1097519758:
                if(action.equals("restore")){
                    DpiSettings settings3 = this.settings;
                    if(settings3 != null){
                    // Unlike stop, restore leaves the enabled flag, preview and pending order
                    // unchanged.
                    runIfReady(settings3.getDefaultDpi());
                    }else{
                    AppUtils.throwUninitialized("settings");
                    throw null;
                    }
                    }
                    break;
            }
        }
        // After a kill, a sticky service is recreated with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        SessionManager auth2 = this.auth;
        if (auth2 != null) {
            auth2.release();
            // Queued before shutdown, which still runs already-submitted tasks but rejects new
            // ones, so this task gets to run.
            worker.execute(new ServiceTickTask(this, 0));
            worker.shutdown();
            super.onDestroy();
            return;
        }
        AppUtils.throwUninitialized("auth");
        throw null;
    }
}
