/*
 * Validates the DPI typed for one app and saves it as a rule. The value must lie within a range
 * derived from the device's physical DPI. The existing rule list is searched by package name: a
 * match is replaced, otherwise a rule is appended, subject to a two-rule limit for non-Pro users.
 * The list is then saved and the main page shown.
 */
package unnamed;

import android.widget.EditText;
import android.widget.Switch;

import com.cyvevel.autodpi.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DpiSaveAction implements ResultReceiver {
    public final EditText input;
    public final MainActivity activity;
    public final DpiRule app;
    public final Switch enabledSwitch;

    public DpiSaveAction(EditText input, MainActivity activity, DpiRule app, Switch enabledSwitch) {
        this.input = input;
        this.activity = activity;
        this.app = app;
        this.enabledSwitch = enabledSwitch;
    }

    @Override // unnamed.ResultReceiver
    public final Object call() {
        int requestId = MainActivity.REQUEST_ID;
        // Non-numeric input yields null and gets the same out-of-range toast as a bad number.
        Integer value = NumberParser.parseIntOrNull(input.getText().toString());
        MainActivity activity = this.activity;
        if (value != null) {
            int intValue = value;
            DpiSettings settings = activity.settings;
            if (settings == null) {
                AppUtils.throwUninitialized("settings");
                throw null;
            }
            int dpi = settings.getPhysicalDpi();
            // Allowed range is max(120, dpi/2) to min(640, dpi*3/2). For physical 440 that is 220
            // to 640; for 200 it is 120 to 300.
            int minDpi = Math.max(120, dpi / 2);
            if (intValue <= Math.min(640, dpi * 3 / 2) && minDpi <= intValue) {
                DpiSettings settings2 = activity.settings;
                if (settings2 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                List rules = settings2.getRules();
                ArrayList ruleList = new ArrayList<>(rules);
                int size = ruleList.size();
                int index = 0;
                int scanIndex = 0;
                DpiRule current;
                // Linear search by package name. index ends at the matching position, or at -1
                // when the list is exhausted.
                while (true) {
                    current = app;
                    if (scanIndex >= size) {
                        index = -1;
                        break;
                    }
                    Object item = ruleList.get(scanIndex);
                    scanIndex++;
                    if (((DpiRule) item).packageName.equals(current.packageName)) {
                        break;
                    }
                    index++;
                }
                if (index < 0) {
                    EncryptedLicenseStore cloud = activity.cloud;
                    if (cloud == null) {
                        AppUtils.throwUninitialized("cloud");
                        throw null;
                    }
                    // The limit applies only when adding a new package, so existing rules can
                    // still be edited at two or more.
                    if (!cloud.isPro() && ruleList.size() >= 2) {
                        activity.showToast("\u514d\u8d39\u7248\u6700\u591a 2 \u4e2a\u5e94\u7528");
                        return UnitValue.INSTANCE;
                    }
                }
                int dpiValue = value;
                boolean enabled = enabledSwitch.isChecked();
                String packageName = current.packageName;
                String label = current.label;
                label.getClass();
                // The rule is rebuilt from the typed value, the switch state and the app's package
                // and label.
                DpiRule rule = new DpiRule(dpiValue, packageName, label, enabled);
                if (index >= 0) {
                    ruleList.set(index, rule);
                } else {
                    ruleList.add(rule);
                }
                DpiSettings settings3 = activity.settings;
                if (settings3 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                // The whole list is saved at once before returning to the main page.
                settings3.saveRules(ruleList);
                activity. showMainPage();
            } else {
                activity. showToast("DPI \u8d85\u51fa\u5b89\u5168\u8303\u56f4");
            }
        } else {
            activity. showToast("DPI \u8d85\u51fa\u5b89\u5168\u8303\u56f4");
        }
        return UnitValue.INSTANCE;
    }
}
