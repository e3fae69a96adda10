/*
 * Runs one setup action on an AuthorizationActivity, chosen by the integer type fixed at
 * construction, and call returns UnitValue.INSTANCE in every branch. Type 0 builds the ADB
 * tutorial screen; 1, 4 and 5 open system settings pages; 2 returns to MainActivity; 3 closes the
 * activity; any other value rebuilds the ADB panel. The tutorial's buttons are new instances of
 * this class with types 4, 5 and 6, so navigation from that page routes back through call.
 */
package unnamed;

import android.content.Intent;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.MainActivity;

public final class SetupStepAction implements ResultReceiver {
    /**
     * Selects the branch in call; the tutorial uses 6 for its return button, which falls to the
     * default branch.
     */
    public final int type;
    public final AuthorizationActivity activity;

    public SetupStepAction(AuthorizationActivity authorizationActivity, int type) {
        this.type = type;
        this.activity = authorizationActivity;
    }

    /**
     * Each branch acts on the activity captured at construction and yields nothing beyond the
     * shared unit object.
     */
    @Override // unnamed.TaskSupplier
    public final Object call() {
        int type = this.type;
        UnitValue unit = UnitValue.INSTANCE;
        AuthorizationActivity authorizationActivity = this.activity;
        switch (type) {
            case 0:
                // Nothing is built while the activity is finishing; showingAdbPage makes Back
                // return to the panel.
                if (!authorizationActivity.isFinishing()) {
                    authorizationActivity.showingAdbPage = true;
                    // createTitle returns the container the page is built in; captions, labels,
                    // commands and buttons are appended in display order before buildScreen shows
                    // it.
                    LinearLayout createTitle = authorizationActivity.ui.createTitle("开启方式教程");
                    authorizationActivity.ui.addCaption(createTitle, "1 · 开启开发者模式");
                    authorizationActivity.ui.addLabel(createTitle, "在 OPPO 手表打开设置 → 其他设置 → 关于手表，连续点击版本号 7 次，直到提示已进入开发者模式。部分固件入口在设置 → 系统 → 关于，项目名称也可能是软件版本或版本信息。按系统要求确认锁屏密码。");
                    // The first two steps each carry a button that opens the matching settings
                    // page through types 4 and 5.
                    createTitle.addView(authorizationActivity.ui.createButton("打开手表系统设置", false, new SetupStepAction(authorizationActivity, 4)));
                    authorizationActivity.ui.addCaption(createTitle, "2 · 开启 USB 调试");
                    authorizationActivity.ui.addLabel(createTitle, "返回设置，在其他设置或系统中打开开发者选项，开启 USB 调试（部分固件称 ADB 调试）。连接电脑时，在手表上确认允许 USB 调试。");
                    createTitle.addView(authorizationActivity.ui.createButton("打开开发者选项", false, new SetupStepAction(authorizationActivity, 5)));
                    authorizationActivity.ui.addCaption(createTitle, "3 · 开放本机 ADB 端口");
                    authorizationActivity.ui.addLabel(createTitle, "若固件提供网络 ADB / 通过 WLAN 调试，开启后使用它显示的传统 ADB 端口。只有 USB 调试时，需要电脑通过 USB 连接手表后执行一次：");
                    // The port here matches the 5555 that the next label asks the user to enter on
                    // the authorization page.
                    authorizationActivity.addCommand(createTitle, "adb tcpip 5555");
                    authorizationActivity.ui.addLabel(createTitle, "回到本机授权页，端口填 5555，点击连接并在系统弹窗允许调试。USB 接口不能直接由本机应用连接；仅开启 USB 调试不会开放网络端口。");
                    authorizationActivity.ui.addCaption(createTitle, "无线配对与电脑方案");
                    authorizationActivity.ui.addLabel(createTitle, "Android 无线调试的六位配对码 / 随机配对端口属于另一种连接方式，此入口暂不支持。可使用电脑完成配对后执行以下授权命令，或通过 USB 直接授权：");
                    // This grant command is the computer-side route the label offers, because the
                    // on-device pairing method is not supported.
                    authorizationActivity.addCommand(createTitle, "adb shell pm grant com.cyvevel.autodpi android.permission.WRITE_SECURE_SETTINGS");
                    authorizationActivity.ui.addCaption(createTitle, "4 · 授权后关闭调试");
                    authorizationActivity.ui.addLabel(createTitle, "DPI 权限通常在重启和覆盖更新后保留。授权完成可关闭网络调试与 USB 调试，自动化仍可运行；若通过电脑开放了 5555 端口，执行 adb usb 恢复仅 USB 模式。卸载重装或撤销权限后需再次授权。");
                    authorizationActivity.addCommand(createTitle, "adb usb");
                    // Type 6 has no case of its own, so this button reaches the default branch and
                    // rebuilds the ADB panel.
                    createTitle.addView(authorizationActivity.ui.createButton("返回本机授权", true, new SetupStepAction(authorizationActivity, 6)));
                    ViewFactory.buildScreen(authorizationActivity.ui, createTitle);
                }
                return unit;
            case 1: {
                // openSettings receives a standard Settings action string; types 4 and 5 reuse
                // this path for general and developer settings.
                authorizationActivity.openSettings("android.settings.ACCESSIBILITY_SETTINGS");
                return unit;
            }
            case 2: {
                // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                authorizationActivity.startActivity(new Intent(authorizationActivity, (Class<?>) MainActivity.class).putExtra("check_setup", true).addFlags(603979776));
                // If MainActivity is already in the task, these flags close the activities above
                // it and deliver this intent, with check_setup true, to that instance instead of
                // creating a new one. finish then closes the authorization screen.
                authorizationActivity.finish();
                return unit;
            }
            case 3: {
                // Closes the screen without sending MainActivity the check_setup request that type
                // 2 sends.
                authorizationActivity.finish();
                return unit;
            }
            case 4: {
                authorizationActivity.openSettings("android.settings.SETTINGS");
                return unit;
            }
            case 5: {
                authorizationActivity.openSettings("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                return unit;
            }
            default: {
                // Reached by 6, the tutorial's return button, and by any value without its own
                // case.
                authorizationActivity.buildAdbPanel();
                return unit;
            }
        }
    }
}
