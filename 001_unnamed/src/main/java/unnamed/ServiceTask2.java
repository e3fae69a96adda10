/*
 * Runs density work for AutomationService, selected by type. Type 0 reapplies the saved density
 * when the controller can write secure settings and a positive density is saved. Type 1 makes the
 * same checks, with the settings check first. It then posts a type 2 task to the service's
 * handler, and type 2 stops the service, so the density is restored before shutdown. Errors during
 * the restore are swallowed, so a failure there does not prevent the later stop.
 */
package unnamed;

import com.cyvevel.autodpi.AutomationService;

public final class ServiceTask2 implements Runnable {
    public final int type;
    public final AutomationService service;

    public ServiceTask2(AutomationService automationService, int i) {
        this.type = i;
        this.service = automationService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AutomationService automationService = this.service;
        switch (this.type) {
            case 0:
                int i = AutomationService.NONE;
                try {
                    DensityController densityController = automationService.controller;
                    if (densityController == null) {
                        AppUtils.throwUninitialized("controller");
                        throw null;
                    } else if (densityController.canWriteSecureSettings()) {
                        SettingsStore settingsStore = automationService.settings;
                        if (settingsStore == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        } else if (settingsStore.getSavedDensity() > 0) {
                            DensityController densityController2 = automationService.controller;
                            if (densityController2 == null) {
                                AppUtils.throwUninitialized("controller");
                                throw null;
                            }
                            SettingsStore settingsStore2 = automationService.settings;
                            if (settingsStore2 != null) {
                                densityController2.setDensity(settingsStore2.getSavedDensity());
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        }
                    }
                } catch (Throwable unused) { // 恢复密度失败，忽略
                }
                return;
            case 1:
                AutomationService automationService2 = automationService;
                try {
                    SettingsStore settingsStore3 = automationService2.settings;
                    if (settingsStore3 == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    } else if (settingsStore3.getSavedDensity() > 0) {
                        DensityController densityController3 = automationService2.controller;
                        if (densityController3 == null) {
                            AppUtils.throwUninitialized("controller");
                            throw null;
                        } else if (densityController3.canWriteSecureSettings()) {
                            DensityController densityController4 = automationService2.controller;
                            if (densityController4 == null) {
                                AppUtils.throwUninitialized("controller");
                                throw null;
                            }
                            SettingsStore settingsStore4 = automationService2.settings;
                            if (settingsStore4 != null) {
                                densityController4.setDensity(settingsStore4.getSavedDensity());
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        }
                    }
                } catch (Throwable unused2) { // 恢复密度失败，忽略
                }
                // This is posted rather than called directly, so stopSelf runs as a later handler
                // message after this task returns. It is posted even when the restore above
                // failed.
                automationService2.handler.post(new ServiceTask2(automationService2, 2));
                return;
            default:
                // Type 2, and any other value besides 0 and 1, stops the service.
                automationService.stopSelf();
                return;
        }
    }

    /**
     * Always builds a type 1 task. The RepeatingTask argument is not stored.
     */
    public ServiceTask2(RepeatingTask taskRunnable2, AutomationService automationService) {
        this.type = 1;
        this.service = automationService;
    }
}
