/*
 * Runnable that hides the DPI toast through DpiToastHelper when run.
 */
package unnamed;

public final class HideDpiToastTask implements Runnable {
	public HideDpiToastTask() {
		super();
	}

	@Override
	public final void run() {
		DpiToastHelper.hideDpiToast();
	}
}
