/*
 * Runs one of the authorization activity's button or page actions. Each instance holds an action
 * index and the activity, and invoke() runs the matching switch branch and returns the unit value.
 * Index 0 builds the guide page, whose buttons are new instances with indices 4, 5 and 6, so
 * navigation inside the guide also goes through this class. Indices 1, 4 and 5 open system
 * settings screens, 2 hands control to the main activity, 3 closes the activity, and any other
 * index shows the authorization view again.
 */
package unnamed;

import android.content.Intent;
import android.widget.LinearLayout;

import com.cyvevel.autodpi.AuthorizationActivity;
import com.cyvevel.autodpi.MainActivity;

/** Button and page actions of {@link AuthorizationActivity}, selected by index. */
public final class AuthorizationCallback implements ResultReceiver {
  /**
   * Only values 0 to 5 have their own branch; 6, which the guide's return button uses, and any
   * negative value fall to the default branch.
   */
  public final int action;
  public final AuthorizationActivity activity;

  public AuthorizationCallback(AuthorizationActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  /** Returns the activity's UI builder, failing if it has not been initialized yet. */
  private UiBuilder ui() {
    // The builder is read from the activity on every call rather than stored, so a builder
    // assigned after this callback was created is still used.
    UiBuilder ui = activity.ui;
    if (ui == null) {
      AppUtils.throwUninitialized("ui");
      // If the helper returns normally, throw null raises a NullPointerException, so a null
      // builder is never returned.
      throw null;
    }
    return ui;
  }

  @Override
  public final Object invoke() {
    // Every branch returns this same unit value, so callers learn nothing about which action ran.
    Object result = UnitValue.INSTANCE;
    switch (action) {
      case 0:
        // Shows the step-by-step guide for enabling debugging and granting the permission.
        if (!activity.finishing) {
          // The flag is set before any view is built, and it stays set while the guide is on
          // screen.
          activity.showingGuide = true;
          LinearLayout layout = ui().createPage("\u5f00\u542f\u65b9\u5f0f\u6559\u7a0b");
          ui().addHeading(layout, "1 \u00b7 \u5f00\u542f\u5f00\u53d1\u8005\u6a21\u5f0f");
          ui().addText(layout,
              "\u5728 OPPO \u624b\u8868\u6253\u5f00\u8bbe\u7f6e \u2192 \u5176\u4ed6\u8bbe\u7f6e \u2192 \u5173\u4e8e\u624b\u8868\uff0c\u8fde\u7eed\u70b9\u51fb\u7248\u672c\u53f7 7 \u6b21\uff0c\u76f4\u5230\u63d0\u793a\u5df2\u8fdb\u5165\u5f00\u53d1\u8005\u6a21\u5f0f\u3002\u90e8\u5206\u56fa\u4ef6\u5165\u53e3\u5728\u8bbe\u7f6e \u2192 \u7cfb\u7edf \u2192 \u5173\u4e8e\uff0c\u9879\u76ee\u540d\u79f0\u4e5f\u53ef\u80fd\u662f\u8f6f\u4ef6\u7248\u672c\u6216\u7248\u672c\u4fe1\u606f\u3002\u6309\u7cfb\u7edf\u8981\u6c42\u786e\u8ba4\u9501\u5c4f\u5bc6\u7801\u3002");
          // Each guide button gets a fresh callback bound to the same activity; index 4 opens the
          // general settings screen.
          layout.addView(ui().createButton("\u6253\u5f00\u624b\u8868\u7cfb\u7edf\u8bbe\u7f6e", false, new AuthorizationCallback(activity, 4)));
          ui().addHeading(layout, "2 \u00b7 \u5f00\u542f USB \u8c03\u8bd5");
          ui().addText(layout,
              "\u8fd4\u56de\u8bbe\u7f6e\uff0c\u5728\u5176\u4ed6\u8bbe\u7f6e\u6216\u7cfb\u7edf\u4e2d\u6253\u5f00\u5f00\u53d1\u8005\u9009\u9879\uff0c\u5f00\u542f USB \u8c03\u8bd5\uff08\u90e8\u5206\u56fa\u4ef6\u79f0 ADB \u8c03\u8bd5\uff09\u3002\u8fde\u63a5\u7535\u8111\u65f6\uff0c\u5728\u624b\u8868\u4e0a\u786e\u8ba4\u5141\u8bb8 USB \u8c03\u8bd5\u3002");
          layout.addView(ui().createButton("\u6253\u5f00\u5f00\u53d1\u8005\u9009\u9879", false, new AuthorizationCallback(activity, 5)));
          ui().addHeading(layout, "3 \u00b7 \u5f00\u653e\u672c\u673a ADB \u7aef\u53e3");
          ui().addText(layout,
              "\u82e5\u56fa\u4ef6\u63d0\u4f9b\u7f51\u7edc ADB / \u901a\u8fc7 WLAN \u8c03\u8bd5\uff0c\u5f00\u542f\u540e\u4f7f\u7528\u5b83\u663e\u793a\u7684\u4f20\u7edf ADB \u7aef\u53e3\u3002\u53ea\u6709 USB \u8c03\u8bd5\u65f6\uff0c\u9700\u8981\u7535\u8111\u901a\u8fc7 USB \u8fde\u63a5\u624b\u8868\u540e\u6267\u884c\u4e00\u6b21\uff1a");
          // Command rows are added through the activity rather than the UI builder, but they go
          // into the same layout in page order.
          activity.addCommand(layout, "adb tcpip 5555");
          ui().addText(layout,
              "\u56de\u5230\u672c\u673a\u6388\u6743\u9875\uff0c\u7aef\u53e3\u586b 5555\uff0c\u70b9\u51fb\u8fde\u63a5\u5e76\u5728\u7cfb\u7edf\u5f39\u7a97\u5141\u8bb8\u8c03\u8bd5\u3002USB \u63a5\u53e3\u4e0d\u80fd\u76f4\u63a5\u7531\u672c\u673a\u5e94\u7528\u8fde\u63a5\uff1b\u4ec5\u5f00\u542f USB \u8c03\u8bd5\u4e0d\u4f1a\u5f00\u653e\u7f51\u7edc\u7aef\u53e3\u3002");
          ui().addHeading(layout, "\u65e0\u7ebf\u914d\u5bf9\u4e0e\u7535\u8111\u65b9\u6848");
          ui().addText(layout,
              "Android \u65e0\u7ebf\u8c03\u8bd5\u7684\u516d\u4f4d\u914d\u5bf9\u7801 / \u968f\u673a\u914d\u5bf9\u7aef\u53e3\u5c5e\u4e8e\u53e6\u4e00\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u6b64\u5165\u53e3\u6682\u4e0d\u652f\u6301\u3002\u53ef\u4f7f\u7528\u7535\u8111\u5b8c\u6210\u914d\u5bf9\u540e\u6267\u884c\u4ee5\u4e0b\u6388\u6743\u547d\u4ee4\uff0c\u6216\u901a\u8fc7 USB \u76f4\u63a5\u6388\u6743\uff1a");
          activity.addCommand(layout, "adb shell pm grant com.cyvevel.autodpi android.permission.WRITE_SECURE_SETTINGS");
          ui().addHeading(layout, "4 \u00b7 \u6388\u6743\u540e\u5173\u95ed\u8c03\u8bd5");
          ui().addText(layout,
              "DPI \u6743\u9650\u901a\u5e38\u5728\u91cd\u542f\u548c\u8986\u76d6\u66f4\u65b0\u540e\u4fdd\u7559\u3002\u6388\u6743\u5b8c\u6210\u53ef\u5173\u95ed\u7f51\u7edc\u8c03\u8bd5\u4e0e USB \u8c03\u8bd5\uff0c\u81ea\u52a8\u5316\u4ecd\u53ef\u8fd0\u884c\uff1b\u82e5\u901a\u8fc7\u7535\u8111\u5f00\u653e\u4e86 5555 \u7aef\u53e3\uff0c\u6267\u884c adb usb \u6062\u590d\u4ec5 USB \u6a21\u5f0f\u3002\u5378\u8f7d\u91cd\u88c5\u6216\u64a4\u9500\u6743\u9650\u540e\u9700\u518d\u6b21\u6388\u6743\u3002");
          activity.addCommand(layout, "adb usb");
          // Index 6 has no case of its own, so this button reaches the default branch and returns
          // to the authorization view.
          layout.addView(ui().createButton("\u8fd4\u56de\u672c\u673a\u6388\u6743", true, new AuthorizationCallback(activity, 6)));
          // The page is shown only after every view has been added to the layout.
          ui().showPage(layout);
        }
        return result;
      case 1:
        activity.openSettings("android.settings.ACCESSIBILITY_SETTINGS");
        return result;
      case 2:
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("check_setup", true).addFlags(603979776));
        // Finishing right after the start removes the authorization screen, so Back from the main
        // activity does not return to it.
        activity.finish();
        return result;
      case 3:
        // Case 3 closes the screen without starting another activity.
        activity.finish();
        return result;
      case 4:
        activity.openSettings("android.settings.SETTINGS");
        return result;
      case 5:
        activity.openSettings("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
        return result;
      default:
        activity.showAuthorization();
        return result;
    }
  }
}
