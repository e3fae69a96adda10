/*
 * Receives the Result of an AutomationService task and clears the service's running flag. Unless
 * the service has been destroyed, it then stores the failure message in the service's settings, or
 * an empty string on success.
 */
package unnamed;

import com.cyvevel.autodpi.AutomationService;

public final class ServiceErrorHandler implements Transformer {
    public final Object service;

    public ServiceErrorHandler(Object service) {
        this.service = service;
    }

    @Override
    public Object transform(Object value) {
        // service must be an AutomationService; anything else fails here with a
        // ClassCastException.
        AutomationService automationService = (AutomationService) service;
        Result taskResult = (Result) value;
        // running is cleared before the destroyed check, so it resets even when the result is then
        // discarded.
        automationService.running = false;
        boolean destroyed = automationService.destroyed;
        UnitValue result = UnitValue.INSTANCE;
        if (destroyed) {
            return result;
        }
        Object outcome = taskResult.value;
        boolean error = outcome instanceof Failure;
        DpiSettings settings = automationService.settings;
        String empty = "";
        if (error) {
            if (settings != null) {
                Throwable exception = Result.exceptionOrNull(outcome);

                String message;
                if (exception != null) {
                    message = exception.getMessage();
                } else {
                    message = null;
                }

                // A failure with no message records an empty string, the same as a success.
                settings.setError(message != null ? message : empty);
                return result;
            }
        } else {
            if (settings != null) {
                settings.setError(empty);
                return result;
            }
        }
        // Reached on either path only when the service has no settings.
        AppUtils.throwUninitialized("settings");
        return null;
    }
}
