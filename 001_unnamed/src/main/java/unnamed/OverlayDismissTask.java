/*
 * Runnable posted with a delay to remove the DPI label.
 */
package unnamed;

public final class OverlayDismissTask implements Runnable {
    @Override
    public final void run() {
        DpiOverlay.dismiss();
    }
}
