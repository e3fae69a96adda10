/*
 * Callback tied to a MainActivity and a chosen DPI value. While the preview deadline stored in
 * preferences is still in the future, it saves that value as the default DPI, clears the deadline,
 * sends a refresh command to the service and shows the main page. Once the deadline has passed, it
 * shows a toast and returns to the DPI page.
 */
package unnamed;

import com.cyvevel.autodpi.MainActivity;

public final class ApplyDpiTask implements ResultReceiver {
    public final MainActivity activity;
    public final int dpi;

    public ApplyDpiTask(MainActivity activity, int dpi) {
        this.activity = activity;
        this.dpi = dpi;
    }

    @Override // ResultReceiver
    public final Object call() {
        MainActivity activity = this.activity;
        DpiSettings settings = activity.settings;
        if (settings == null) {
            AppUtils.throwUninitialized("settings");
            throw null;
        }
        long previewUntil = settings.prefs.getLong("preview_until", 0L);
        long now = System.currentTimeMillis();
        // A missing preview_until reads as 0, so it counts as expired just like any past time.
        if (previewUntil <= now) {
            activity.showToast("\u9884\u89c8\u5df2\u7ed3\u675f");
            activity.showDpiPage();
            return UnitValue.INSTANCE;
        }
        DpiSettings settings1 = activity.settings;
        if (settings1 == null) {
            AppUtils.throwUninitialized("settings");
            throw null;
        }
        // commit() writes synchronously, so default_dpi is saved before the refresh command goes
        // out.
        settings1.prefs.edit().putInt("default_dpi", this.dpi).commit();
        DpiSettings settings2 = activity.settings;
        if (settings2 == null) {
            AppUtils.throwUninitialized("settings");
            throw null;
        }
        // Clears the preview deadline once the DPI has been committed.
        settings2.setPreviewUntil(0L);
        AppUtils.sendServiceCommand(activity, "refresh");
        activity.showMainPage();
        return UnitValue.INSTANCE;
    }
}
