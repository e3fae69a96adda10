/*
 * Drives five self-rescheduling loops, chosen by the mode given at construction, with target cast
 * to the type that mode expects. Mode 0 polls the authorization screen every second. Mode 1 is the
 * automation service tick: it applies density, tracks order polling and starts license sync. Mode
 * 2 feeds the accessibility service a null event every 800 ms, mode 3 polls the main screen, and
 * any other mode counts down the phone login resend button. Each loop continues by posting this
 * same instance back to its target's handler, and each mode has its own stop conditions.
 */
package unnamed;

import android.widget.TextView;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.AutomationService;
import com.cyvevel.autodpi.DpiAccessibilityService;
import com.cyvevel.autodpi.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class RepeatingTask implements Runnable {

    /**
     * Chooses the branch in run and fixes what target must be; a mismatch fails with
     * ClassCastException on the first run.
     */
    public final int mode;
    public final Object target;

    public RepeatingTask(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only mode 3 uses this default, raising it to 2500 ms once no permission refresh is
        // pending.
        long delay = 1000L;
        switch (this.mode) {
            case 0:
                AuthorizationActivity authorizationActivity = (AuthorizationActivity) this.target;
                // checkSelfPermission returns 0 (PERMISSION_GRANTED) once WRITE_SECURE_SETTINGS is
                // held, and the panel is then rebuilt on every tick while the adb page is showing.
                if (authorizationActivity.showingAdbPage && authorizationActivity.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == 0) {
                    authorizationActivity.buildAdbPanel();
                }
                // showingAdbPage is read again after buildAdbPanel, so if that call clears it, the
                // status refresh runs in the same tick.
                if (!authorizationActivity.showingAdbPage) {
                    authorizationActivity.refreshStatus();
                }
                // The loop ends as soon as the activity is not resumed or is finishing; nothing in
                // this branch restarts it.
                if (authorizationActivity.resumed && !authorizationActivity.isFinishing()) {
                    authorizationActivity.mainHandler.postDelayed(this, 1000L);
                    return;
                }
                return;
            case 1: {
                AutomationService service = (AutomationService) this.target;
                // A destroyed service neither does work nor reposts, which ends this loop.
                if (!service.destroyed) {
                    long currentTimeMillis = System.currentTimeMillis();
                    DpiSettings settings = service.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // preview_until holds an absolute wall-clock time in milliseconds, compared
                    // with currentTimeMillis; 0 means no preview is active.
                    long previewUntil = settings.prefs.getLong("preview_until", 0L);
                    // An expired preview is cleared before the previous density (preview_previous,
                    // 0 when unset) is applied, so later ticks see preview_until as 0 and take the
                    // normal density path. A preview that hasn't expired skips density work
                    // entirely.
                    if (previewUntil > 0L && currentTimeMillis >= previewUntil) {
                        // The preview has expired: restore the previous density
                        settings = service.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        settings.setPreviewUntil(0L);
                        settings = service.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        service.applyDensity(settings.prefs.getInt("preview_previous", 0));
                    } else if (previewUntil == 0L) {
                        settings = service.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        int density;
                        resolve:
                        {
                            // The default density is used unless the feature is enabled, settings
                            // are activated, accessibility is connected and the license is valid.
                            // If any check fails, the code falls through to getDefaultDensity
                            // below.
                            if (settings.prefs.getBoolean("enabled", false)) {
                                settings = service.settings;
                                if (settings == null) {
                                    AppUtils.throwUninitialized("settings");
                                    throw null;
                                }
                                if (settings.isActivated() && AppUtils.accessibilityConnected) {
                                    EncryptedLicenseStore cloud = service.cloud;
                                    if (cloud == null) {
                                        AppUtils.throwUninitialized("cloud");
                                        throw null;
                                    }
                                    if (cloud.isLicenseValid()) {
                                        settings = service.settings;
                                        if (settings == null) {
                                            AppUtils.throwUninitialized("settings");
                                            throw null;
                                        }
                                        density = settings.getDefaultDensity();
                                        String foregroundPackage = AppUtils.foregroundPackage;
                                        boolean keyboardShown = AppUtils.keyboardShown;
                                        settings = service.settings;
                                        if (settings == null) {
                                            AppUtils.throwUninitialized("settings");
                                            throw null;
                                        }
                                        boolean keyboardSetting = settings.prefs.getBoolean("keyboard", true);
                                        settings = service.settings;
                                        if (settings == null) {
                                            AppUtils.throwUninitialized("settings");
                                            throw null;
                                        }
                                        List profiles = settings.getRules();
                                        cloud = service.cloud;
                                        if (cloud == null) {
                                            AppUtils.throwUninitialized("cloud");
                                            throw null;
                                        }
                                        boolean premium = cloud.isPremium();
                                        // With the keyboard showing and the keyboard option on
                                        // (true when unset), rule matching is skipped and the
                                        // default density stays.
                                        if (keyboardShown && keyboardSetting) {
                                            break resolve;
                                        }
                                        if (!premium) {
                                            // Only the first two profiles are used without premium
                                            List limited;
                                            // For example, with three rules and no premium, only
                                            // rules 0 and 1 are searched, so a match in rule 2
                                            // leaves the default density.
                                            if (2 < profiles.size()) {
                                                ArrayList firstTwo = new ArrayList<>(2);
                                                limited = firstTwo;
                                                Iterator iterator = profiles.iterator();
                                                int count = 0;
                                                while (iterator.hasNext()) {
                                                    firstTwo.add(iterator.next());
                                                    if (++count == 2) {
                                                        break;
                                                    }
                                                }
                                                int size = firstTwo.size();
                                                if (size != 0) {
                                                    if (size == 1) {
                                                        limited = CollectionUtils.listOf(firstTwo.get(0));
                                                    }
                                                } else {
                                                    limited = java.util.Collections.EMPTY_LIST;
                                                }
                                            } else {
                                                limited = kotlin.collections.CollectionsKt.toList(profiles);
                                            }
                                            profiles = limited;
                                        }
                                        // The first enabled rule whose package equals the
                                        // foreground package wins. found ends as null when no rule
                                        // matches, which keeps the default density.
                                        Iterator iterator = profiles.iterator();
                                        Object found;
                                        DpiRule item;
                                        do {
                                            if (!iterator.hasNext()) {
                                                found = null;
                                                break;
                                            }
                                            found = iterator.next();
                                            item = (DpiRule) found;
                                        } while (!item.enabled || !item.packageName.equals(foregroundPackage));
                                        DpiRule match = (DpiRule) found;
                                        if (match != null) {
                                            density = match.dpi;
                                        }
                                        break resolve;
                                    }
                                }
                            }
                            settings = service.settings;
                            if (settings == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            density = settings.getDefaultDensity();
                        }
                        // Runs on every tick with no active preview, even when the density has not
                        // changed.
                        service.applyDensity(density);
                    }
                    settings = service.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // order_created defaults to 0, so without an order the age equals the full
                    // current time and falls outside the one-day window.
                    long orderAge = currentTimeMillis - settings.prefs.getLong("order_created", 0L);
                    long interval = 60000L;
                    Long orderPollInterval;
                    // Orders younger than a day are polled, faster during the first five minutes
                    if (orderAge >= 0L && orderAge < 86400000L) {
                        if (orderAge < 300000L) {
                            orderPollInterval = 15000L;
                        } else {
                            orderPollInterval = 60000L;
                        }
                    } else {
                        orderPollInterval = null;
                    }
                    settings = service.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // A pending order outside the polling window is dropped by storing an empty
                    // string.
                    if (!StringUtils.isBlank(settings.getPendingOrder()) && orderPollInterval == null) {
                        settings = service.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        settings.setPendingOrder("");
                    }
                    // running blocks a new sync from starting while it is true. It is set here,
                    // and nothing in this method clears it.
                    if (currentTimeMillis >= service.lastRefreshTime && !service.running) {
                        settings = service.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        if (settings.isActivated()) {
                            service.running = true;
                            settings = service.settings;
                            if (settings == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            if (!StringUtils.isBlank(settings.getPendingOrder())) {
                                if (orderPollInterval != null) {
                                    interval = orderPollInterval;
                                }
                            } else {
                                interval = 900000L;
                            }
                            // The next refresh comes after the order interval while an order is
                            // pending (60000 ms if that interval is null), otherwise after 900000
                            // ms (15 minutes). For example, a tick at time T with an order 2
                            // minutes old allows the next sync no earlier than T + 15000.
                            service.lastRefreshTime = currentTimeMillis + interval;
                            EncryptedLicenseStore cloud = service.cloud;
                            if (cloud == null) {
                                AppUtils.throwUninitialized("cloud");
                                throw null;
                            }
                            SessionManager authRepository = service.auth;
                            if (authRepository == null) {
                                AppUtils.throwUninitialized("auth");
                                throw null;
                            }
                            // The sync uses the auth repository and reports failures to a
                            // ServiceErrorHandler that holds the service.
                            cloud.sync(authRepository, new ServiceErrorHandler(service));
                        }
                    }
                    settings = service.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // When the feature is disabled, no order is pending and no preview is active,
                    // the work is handed to ServiceTickTask and the loop doesn't repost. Otherwise,
                    // it ticks every 800 ms.
                    if (!settings.prefs.getBoolean("enabled", false)) {
                        settings = service.settings;
                        if (settings == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        if (StringUtils.isBlank(settings.getPendingOrder())) {
                            settings = service.settings;
                            if (settings == null) {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                            if (settings.prefs.getLong("preview_until", 0L) == 0L) {
                                service.worker.execute(new ServiceTickTask(this, service));
                                return;
                            }
                        }
                    }
                    // Because of this 800 ms repost, preview expiry and the refresh deadline are
                    // both checked at 800 ms granularity.
                    service.mainHandler.postDelayed(this, 800L);
                }
                return;
            }
            case 2:
                DpiAccessibilityService dpiAccessibilityService = (DpiAccessibilityService) this.target;
                // Mode 2 runs the accessibility handler with a null event and reposts
                // unconditionally, so this loop has no stop condition of its own.
                dpiAccessibilityService.handleEvent(null);
                dpiAccessibilityService.mainHandler.postDelayed(this, 800L);
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.target;
                // updateChecked limits the BackgroundTask(3) launch to at most once per activity
                // instance, on the first tick that sees the main page.
                if (mainActivity.showingMain && !mainActivity.updateChecked) {
                    mainActivity.updateChecked = true;
                    mainActivity.executor.execute(new BackgroundTask(3, mainActivity));
                }
                // needPermissionRefresh is read again after showPermissionsPage, so if that call
                // clears it, the next tick already comes after 2500 ms.
                if (mainActivity.needPermissionRefresh) {
                    mainActivity.showPermissionsPage();
                }
                if (!mainActivity.needPermissionRefresh) {
                    delay = 2500;
                }
                mainActivity.mainHandler.postDelayed(this, delay);
                return;
            default:
                PhoneLoginView phoneLoginView = (PhoneLoginView) this.target;
                // The text shows the count before it is decremented. Starting at 3, ticks display
                // "3 秒", "2 秒", "1 秒"; on the fourth tick the resend label appears and the loop
                // stops.
                int seconds = phoneLoginView.cooldownSeconds;
                TextView textView = phoneLoginView.sendCodeButton;
                if (seconds <= 0) {
                    textView.setText("重新发送");
                    // The button is enabled again only when no code is being sent.
                    textView.setEnabled(!phoneLoginView.sending);
                    return;
                }
                phoneLoginView.cooldownSeconds = seconds - 1;
                textView.setText(seconds + " 秒");
                textView.setEnabled(false);
                phoneLoginView.handler.postDelayed(this, 1000L);
                return;
        }
    }
}
