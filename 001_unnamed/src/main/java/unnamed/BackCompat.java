package unnamed;

import android.window.OnBackInvokedDispatcher;

/**
 * Registers a back callback on the platform back-invocation dispatcher at default priority.
 */
public abstract class BackCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokeHandler callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
