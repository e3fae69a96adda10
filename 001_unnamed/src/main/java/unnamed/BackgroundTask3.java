package unnamed;

/**
 * Runnable wrapper that lets hiding the DPI toast be posted to a handler or executor.
 */
public final class BackgroundTask3 implements Runnable {
	public BackgroundTask3() {
		super();
	}

	@Override
	public final void run() {
		DpiToastHelper.hideDpiToast();
	}
}
