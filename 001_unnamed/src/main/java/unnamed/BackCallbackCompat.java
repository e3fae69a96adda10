/*
 * Registers an app-update back callback with a dispatcher at default priority through a static
 * helper.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {
	public static void registerBackCallback(OnBackInvokedDispatcher backDispatcher, AppUpdateBackCallback backCallback) {
		backDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
	}

}
