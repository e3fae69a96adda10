/*
 * Runs one of two actions on the activity's DPI field, chosen by mode, and returns
 * UnitValue.INSTANCE unless it throws. The apply path parses the text, checks it against a range
 * derived from DpiSettings.getPhysicalDpi, then either queues a UiTask on the activity's executor
 * when the density controller reports the secure-settings permission, or asks the activity to
 * recheck permissions. A missing settings or controller object leads to throwUninitialized.
 */
package unnamed;

import android.widget.EditText;

import com.cyvevel.autodpi.MainActivity;

/**
 * Mode 0 applies the typed DPI. Any other mode fills the field with the system's original DPI.
 */
public final class DpiInputTask implements ResultReceiver {
    public final MainActivity activity;
    public final EditText dpiInput;

    public final int mode;

    public DpiInputTask(EditText editText, MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.dpiInput = editText;
        this.activity = mainActivity;
    }

    @Override
    public final Object call() {
        int i = this.mode;
        UnitValue unit6 = UnitValue.INSTANCE;
        MainActivity mainActivity = this.activity;
        EditText editText = this.dpiInput;
        switch (i) {
            case 0:
                // Null for text that is not an integer; that case and an out-of-range value show
                // the same toast.
                Integer dpi = NumberParser.parseIntOrNull(editText.getText().toString());
                if (dpi != null) {
                    int requestedDpi = dpi.intValue();
                    DpiSettings settings = mainActivity.settings;
                    if (settings == null) {
                        AppUtils.throwUninitialized("settings");
                        throw null;
                    }
                    int physicalDpi = settings.getPhysicalDpi();
                    // The accepted range is half to one and a half times the original DPI, clamped
                    // to 120..640. For example, an original of 440 gives 220..640, and one of 160
                    // gives 120..240.
                    if (requestedDpi <= Math.min(640, (physicalDpi * 3) / 2) && Math.max(120, physicalDpi / 2) <= requestedDpi) {
                        DisplayDensityController densityController = mainActivity.deviceManager;
                        if (densityController == null) {
                            AppUtils.throwUninitialized("controller");
                            throw null;
                        }
                        if (densityController.hasSecureSettingsPermission()) {
                            // The change itself runs later on the executor, not within this call.
                            mainActivity.executor.execute(new UiTask(mainActivity, dpi, 5));
                        } else {
                            // Without the permission nothing is applied; the activity is left to
                            // re-evaluate access.
                            mainActivity.recheckPermissions();
                        }
                    } else {
                        mainActivity.showToast("DPI 超出安全范围");
                    }
                } else {
                    mainActivity.showToast("DPI 超出安全范围");
                }
                return unit6;
            default:
                DpiSettings settings2 = mainActivity.settings;
                if (settings2 != null) {
                    // Overwrites whatever the user typed with the original DPI as plain decimal
                    // text.
                    editText.setText(String.valueOf(settings2.getPhysicalDpi()));
                    return unit6;
                }
                AppUtils.throwUninitialized("settings");
                throw null;
        }
    }
}
