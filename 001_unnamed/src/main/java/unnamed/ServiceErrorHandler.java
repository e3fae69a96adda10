package unnamed;

import com.cyvevel.autodpi.AutomationService;

public final class ServiceErrorHandler implements Transformer {
    public final Object service;

    public ServiceErrorHandler(Object service) {
        this.service = service;
    }

    @Override
    public Object transform(Object value) {
        // The running flag is cleared first, even after destroy, so a later run is not blocked.
        AutomationService s = (AutomationService) service;
        Result2 t = (Result2) value;
        s.running = false;
        boolean destroyed = s.destroyed;
        UnitValue result = UnitValue.INSTANCE;
        // Once the service is destroyed, settings are left alone.
        if (destroyed) {
            return result;
        }
        Object outcome = t.value;
        boolean error = outcome instanceof Failure;
        DpiSettings settings = s.settings;
        String empty = "";
        if (error) {
            if (settings != null) {
                Throwable exception = Result2.exceptionOrNull(outcome);

                String message;
                if (exception != null) {
                    message = exception.getMessage();
                } else {
                    message = null;
                }

                // A failure without a message stores "", the same value a success stores, so both
                // clear the shown error.
                settings.setError(message != null ? message : empty);
                return result;
            }
        } else {
            if (settings != null) {
                settings.setError(empty);
                return result;
            }
        }
        Intrinsics2.throwUninitialized("settings");
        return null;
    }
}
