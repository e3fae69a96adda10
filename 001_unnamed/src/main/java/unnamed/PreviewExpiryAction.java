package unnamed;

import com.cyvevel.autodpi.MainActivity;

/**
 * Runs when a DPI preview ends. If the stored deadline has passed, it shows a toast and returns to
 * the DPI page. Otherwise it saves the previewed DPI as the default, clears the deadline, asks the
 * background service to refresh and updates the preview chip.
 */
public final class PreviewExpiryAction implements ResultReceiver {
    public final /* synthetic */ MainActivity activity;
    public final /* synthetic */ int dpi;

    public PreviewExpiryAction(MainActivity activity, int dpi) {
        this.activity = activity;
        this.dpi = dpi;
    }

    @Override
    public final Object call() {
        MainActivity activity = this.activity;
        DpiSettings dpiSettings = activity.settings;
        if (dpiSettings == null) {
            AppUtils.throwUninitialized("settings");
            throw null;
        }
        long previewUntil = dpiSettings.prefs.getLong("preview_until", 0L);
        long currentTimeMillis = System.currentTimeMillis();
        UnitValue obj = UnitValue.INSTANCE;
        // A missing preview_until reads as 0, so with no stored deadline the preview counts as
        // already over.
        if (previewUntil <= currentTimeMillis) {
            activity.showToast("预览已结束");
            activity.showDpiPage();
            return obj;
        }

        DpiSettings dpiSettings2 = activity.settings;
        if (dpiSettings2 == null) {
            AppUtils.throwUninitialized("settings");
            throw null;
        }
        // commit writes synchronously, so the new default is stored before the service is told to
        // refresh.
        dpiSettings2.prefs.edit().putInt("default_dpi", this.dpi).commit();

        DpiSettings activeService = activity.settings;
        if (activeService == null) {
            AppUtils.throwUninitialized("settings");
            throw null;
        }
        activeService.setPreviewUntil(0L);

        AppUtils.sendServiceCommand(activity, "refresh");
        activity.refreshPreviewChip();
        return obj;
    }
}
