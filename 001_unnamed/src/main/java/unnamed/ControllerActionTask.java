/*
 * Applies a display density through the service's controller and records any failure. The outcome
 * of the call is captured as UnitValue or as a Failure that wraps the thrown error. When
 * Result.exceptionOrNull finds an error, its message is saved with setLastError on the service's
 * settings.
 */
package unnamed;

import com.cyvevel.autodpi.AutomationService;

public final class ControllerActionTask implements Runnable {
    public final int density;
    public final AutomationService service;

    /**
     * The int is handed to DisplayDensityController.setDensity as the density value.
     */
    public ControllerActionTask(AutomationService service, int density) {
        this.service = service;
        this.density = density;
    }

    @Override
    public final void run() {
        AutomationService automationService = this.service;
        Object result;
        try {
            DisplayDensityController densityController = automationService.controller;
            if (densityController != null) {
                densityController.setDisplayDensity(density);
                result = UnitValue.INSTANCE;
            } else {
                AppUtils.throwUninitialized("controller");
                throw null;
            }
        } catch (Throwable th) {
            result = new Failure(th);
        }
        Throwable error = Result.exceptionOrNull(result);
        if (error != null) {
            DpiSettings settingsStore = automationService.settings;
            if (settingsStore == null) {
                AppUtils.throwUninitialized("settings");
                throw null;
            }
            String message = error.getMessage();
            // A null message is stored as an empty string, so setLastError never receives null.
            settingsStore.setLastError(message == null ? "" : message);
        }
    }
}
