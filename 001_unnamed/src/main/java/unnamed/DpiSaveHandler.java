/*
 * Finishes two UI flows once their input is ready. After an auth result it resets the form, then
 * either closes the screen or shows the error. On a DPI save it checks the typed value against the
 * device's physical density, inserts or replaces the app's rule in a copy of the stored list, and
 * saves that list. The DPI path reads MainActivity.settings and MainActivity.cloud, and each must
 * be set before call() runs or AppUtils.throwUninitialized is reached.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One class with two roles. handle() treats the fields as an auth form, and call() treats them
 * as a DPI editor. Each role casts the fields to different types, so calling the wrong one throws
 * ClassCastException.
 */
public final class DpiSaveHandler implements ResultHandler, ResultReceiver {
    public final EditText dpiInput;
    public final KeyEvent.Callback activityCallback;
    public final Object app;
    public final TextView statusView;

    public DpiSaveHandler(EditText editText, KeyEvent.Callback callback, Object app, TextView textView) {
        this.dpiInput = editText;
        this.activityCallback = callback;
        this.app = app;
        this.statusView = textView;
    }

    @Override
    public Object handle(Object value) {
        LinearLayout linearLayout = (LinearLayout) this.activityCallback;
        AuthActivity authActivity = (AuthActivity) this.app;
        Result result = (Result) value;
        int i = AuthActivity.colorSurface;
        // The input is cleared and the layout is re-enabled on both success and failure, so the
        // form can be used again either way.
        this.dpiInput.getText().clear();
        linearLayout.setEnabled(true);
        linearLayout.setAlpha(1.0f);
        Object readValue = result.value;
        // A value that is not a Failure is a successful session, so the auth screen closes.
        if (!(readValue instanceof Failure)) {
            AuthSession authSession = (AuthSession) readValue;
            authActivity.finish();
        }
        // On failure the message is shown in the error color and the screen stays open.
        Throwable failure = Result.exceptionOrNull(readValue);
        if (failure != null) {
            String errorMessage = AuthActivity.errorMessage(failure);
            TextView textView = this.statusView;
            textView.setText(errorMessage);
            textView.setTextColor(AuthActivity.errorColor);
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public Object call() {
        MainActivity mainActivity = (MainActivity) this.activityCallback;
        DpiRule dpiRule = (DpiRule) this.app;
        Switch enabledSwitch = (Switch) this.statusView;
        int i = MainActivity.UNUSED_FLAG;
        Integer parsedDpi = NumberParser.parseIntOrNull(this.dpiInput.getText().toString());
        // Text that does not parse as an integer gets the same out-of-range toast as a bad number.
        if (parsedDpi == null) {
            mainActivity.showToast("DPI 超出安全范围");
        } else {
            int intValue = parsedDpi.intValue();
            DpiSettings dpiSettings = mainActivity.settings;
            if (dpiSettings == null) {
                AppUtils.throwUninitialized("settings");
                throw null;
            }
            int physicalDpi = dpiSettings.getPhysicalDpi();
            // Allowed DPI runs from max(120, physical/2) to min(640, physical*3/2). With physical
            // 480 that is 240..640, and with physical 320 it is 160..480.
            int max = Math.max(120, physicalDpi / 2);
            if (intValue > Math.min(640, (physicalDpi * 3) / 2) || max > intValue) {
                mainActivity.showToast("DPI 超出安全范围");
            } else {
                DpiSettings dpiSettings2 = mainActivity.settings;
                if (dpiSettings2 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                List<DpiRule> rules = dpiSettings2.getRules();
                // Works on a copy of the rules, so nothing changes in the stored list until
                // saveRules runs.
                ArrayList arrayList = new ArrayList<>(rules);
                int size = arrayList.size();
                int matchIndex = 0;
                int index = 0;
                // Linear search for a rule with the same package. matchIndex ends as its index, or -1 if
                // there is none.
                while (true) {
                    if (index >= size) {
                        matchIndex = -1;
                        break;
                    }
                    Object item = arrayList.get(index);
                    index++;
                    if (((DpiRule) item).packageName.equals(dpiRule.packageName)) {
                        break;
                    }
                    matchIndex++;
                }
                // Adding a new app is limited for non-pro users
                if (matchIndex < 0) {
                    EncryptedLicenseStore encryptedLicenseStore = mainActivity.cloud;
                    if (encryptedLicenseStore == null) {
                        AppUtils.throwUninitialized("cloud");
                        throw null;
                    }
                    // Only adding a new package is capped. A non-pro user with two or more rules
                    // can still edit an existing one.
                    if (!encryptedLicenseStore.isPro() && arrayList.size() >= 2) {
                        mainActivity.showToast("免费版最多 2 个应用");
                        return UnitValue.INSTANCE;
                    }
                }
                // The new rule keeps the package and label of the one being edited and takes the
                // DPI and enabled state from the form.
                DpiRule ruleCopy = new DpiRule(intValue, dpiRule.packageName, dpiRule.label, enabledSwitch.isChecked());
                if (matchIndex >= 0) {
                    arrayList.set(matchIndex, ruleCopy);
                } else {
                    arrayList.add(ruleCopy);
                }
                DpiSettings dpiSettings3 = mainActivity.settings;
                if (dpiSettings3 == null) {
                    AppUtils.throwUninitialized("settings");
                    throw null;
                }
                // Saves the whole list, then returns to the main page. The early toast paths above
                // stay on the editor.
                dpiSettings3.saveRules(arrayList);
                mainActivity.showMainPage();
            }
        }
        return UnitValue.INSTANCE;
    }
}
