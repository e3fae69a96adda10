/*
 * Reacts to the automation switch. Turning it on succeeds only when three checks pass: the cloud
 * license is valid, the device controller has secure settings permission, and the accessibility
 * service is connected. Then the enabled flag is saved and a "refresh" command is sent to the
 * service. If any check fails, the switch is set back off, a toast asks the user to finish
 * verification and authorization, and permissions are rechecked. Turning the switch off saves the
 * flag and sends "refresh" whenever settings exist.
 */
package unnamed;

import android.widget.CompoundButton;
import android.widget.Switch;

import com.cyvevel.autodpi.MainActivity;

public final class AutomationSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final Switch switchView;
    public final MainActivity activity;

    public AutomationSwitchListener(MainActivity activity, Switch switchView) {
        this.activity = activity;
        this.switchView = switchView;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MainActivity activity = this.activity;
        Switch switchView = this.switchView;

        button.getClass();
        String message;
        if (checked) {
            EncryptedLicenseStore licenseStore = activity.cloud;
            if (licenseStore != null) {
                if (!licenseStore.isLicenseValid()) {
                    // If this listener is registered on the same switch, setting it back off
                    // re-enters onCheckedChanged with checked false, which runs the off branch.
                    switchView.setChecked(false);
                    message = "请先完成云控校验、DPI 授权和无障碍授权";
                    activity.showToast(message);
                    activity.recheckPermissions();
                    return;
                } else {
                    DisplayDensityController controller = activity.deviceManager;
                    if (controller == null) {
                        AppUtils.throwUninitialized("controller");
                        return;
                    } else if (controller.hasSecureSettingsPermission() && AppUtils.accessibilityConnected) {
                        DpiSettings settings = activity.settings;
                        if (settings != null) {
                            // checked is true on this path, so the enabled state is stored.
                            settings.setEnabled(checked);
                            AppUtils.sendServiceCommand(activity, "refresh");
                            return;
                        }
                        AppUtils.throwUninitialized("settings");
                        return;
                    } else {
                        switchView.setChecked(false);
                        message = "请先完成云控校验、DPI 授权和无障碍授权";
                        activity.showToast(message);
                        activity.recheckPermissions();
                        return;
                    }
                }
            } else {
                AppUtils.throwUninitialized("cloud");
                return;
            }
        } else {
            // The off branch needs no license or permission checks.
            DpiSettings settingss = activity.settings;
            if (settingss != null) {
                settingss.setEnabled(checked);
                AppUtils.sendServiceCommand(activity, "refresh");
            } else {
                AppUtils.throwUninitialized("settings");
            }
            return;
        }
    }
}
