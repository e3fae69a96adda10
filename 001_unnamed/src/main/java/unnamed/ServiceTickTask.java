/*
 * Runs background steps for the automation service, chosen by mode. Mode 0 reapplies the stored
 * default DPI when the controller reports the secure-settings permission and the saved default is
 * above 0. Mode 1 makes the same check, then posts a mode-2 task to the service's main handler.
 * Any other mode, including 2, stops the service, so mode 1 restores the density before shutting
 * down. Errors during either density step are swallowed.
 */
package unnamed;

import com.cyvevel.autodpi.AutomationService;

public final class ServiceTickTask implements Runnable {
    public final int mode;
    public final AutomationService service;

    public ServiceTickTask(AutomationService automationService, int mode) {
        this.mode = mode;
        this.service = automationService;
    }

    /**
     * The helper argument is not stored; this constructor always builds a mode-1 task.
     */
    public ServiceTickTask(Runnable helper, AutomationService automationService) {
        this.mode = 1;
        this.service = automationService;
    }

    @Override
    public final void run() {
        AutomationService automationService = this.service;
        switch (this.mode) {
            case 0:
                try {
                    DisplayDensityController itemSource = automationService.controller;
                    if (itemSource == null) {
                        AppUtils.throwUninitialized("controller");
                        throw null;
                    }
                    if (itemSource.hasSecureSettingsPermission()) {
                        DpiSettings settings2 = automationService.settings;
                        if (settings2 == null) {
                            AppUtils.throwUninitialized("settings");
                            throw null;
                        }
                        // Only a saved default above 0 is applied; for example, 320 becomes
                        // setDisplayDensity(320).
                        if (settings2.getDefaultDpi() > 0) {
                            DisplayDensityController itemSource2 = automationService.controller;
                            if (itemSource2 == null) {
                                AppUtils.throwUninitialized("controller");
                                throw null;
                            }
                            DpiSettings settings22 = automationService.settings;
                            if (settings22 != null) {
                                itemSource2.setDisplayDensity(settings22.getDefaultDpi());
                                return;
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        }
                    }
                    return;
                } catch (Throwable unused) {
                    return;
                }
            case 1:
                try {
                    DpiSettings settings23 = automationService.settings;
                    if (settings23 == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    // Same conditions as mode 0, checked in the opposite order.
                    if (settings23.getDefaultDpi() > 0) {
                        DisplayDensityController itemSource3 = automationService.controller;
                        if (itemSource3 == null) {
                            AppUtils.throwUninitialized("controller");
                            throw null;
                        }
                        if (itemSource3.hasSecureSettingsPermission()) {
                            DisplayDensityController itemSource4 = automationService.controller;
                            if (itemSource4 == null) {
                                AppUtils.throwUninitialized("controller");
                                throw null;
                            }
                            DpiSettings settings24 = automationService.settings;
                            if (settings24 != null) {
                                itemSource4.setDisplayDensity(settings24.getDefaultDpi());
                            } else {
                                AppUtils.throwUninitialized("settings");
                                throw null;
                            }
                        }
                    }
                } catch (Throwable unused2) {
                }
                // Stopping is posted to the main handler rather than done inline, so stopSelf()
                // runs there as a separate mode-2 task.
                automationService.mainHandler.post(new ServiceTickTask(automationService, 2));
                return;
            default:
                // Reached for mode 2 and for any unknown mode.
                automationService.stopSelf();
                return;
        }
    }
}
