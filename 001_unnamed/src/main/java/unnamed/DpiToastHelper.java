/*
 * Shows a short-lived notice of the DPI being applied and schedules hideTask on the main thread
 * 1400 ms after the latest call. When no accessibility service is stored, a plain Toast is used.
 * Otherwise a one-line TextView is added as an accessibility overlay window and reused by later
 * calls, which only change its text. If building or adding the overlay throws, a Toast is shown
 * instead. hideDpiToast removes the overlay and cancels any Toast, and all the static fields are
 * shared by both methods.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevel.autodpi.DpiAccessibilityService;

public abstract class DpiToastHelper {
    /**
     * Stays null until set elsewhere; a non-null value selects the overlay path over a Toast.
     */
    public static DpiAccessibilityService service = null;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final HideDpiToastTask hideTask = new HideDpiToastTask();
    public static Toast lastToast = null;
    /**
     * The attached overlay or null; non-null means the next show only updates its text.
     */
    public static TextView hudView = null;

    public static void showDpiToast(Context context, int dpi) {
        String text = "正在调整中 · " + dpi + " DPI";
        // Removing the pending hide first means repeated calls keep the notice up until 1400 ms
        // after the latest one.
        mainHandler.removeCallbacks(hideTask);
        if (service != null ? false : true) {
            if (lastToast != null) {
                lastToast.cancel();
            }
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
            lastToast = toast;
            mainHandler.postDelayed(hideTask, 1400L);
            return;
        }
        UnitValue unit = null;
        try {
            TextView textView = hudView;
            if (textView == null) {
                DpiAccessibilityService dpiAccessibilityService = service;
                DisplayMetrics displayMetrics = dpiAccessibilityService.getResources().getDisplayMetrics();
                // Sizes come from the shorter screen side, so the overlay looks the same in
                // portrait and landscape.
                int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                Configuration configuration = new Configuration(dpiAccessibilityService.getResources().getConfiguration());
                // Overrides the density for the overlay context so its dp values scale with the
                // short side. For a 1080 px side, 1080 * 160 / 233 gives 741 dpi after integer
                // division.
                configuration.densityDpi = min * 160 / 233;
                Context overlayContext = dpiAccessibilityService.createConfigurationContext(configuration);
                float density = overlayContext.getResources().getDisplayMetrics().density;
                TextView overlay = new TextView(overlayContext);
                overlay.setText(text);
                overlay.setTextSize(12.0f);
                overlay.setGravity(android.view.Gravity.CENTER);
                overlay.setTextColor(Color.WHITE);
                overlay.setMaxLines(1);
                overlay.setIncludeFontPadding(false);
                float cornerRadius = 6 * density;
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.rgb(25, 38, 48));
                gradientDrawable.setCornerRadius(cornerRadius);
                overlay.setBackground(gradientDrawable);
                // Width is 72% of the short side and height is 36 dp in the overlay density, and
                // the flags keep the window from taking focus or touches. For example, a 1080 px
                // side gives a width of 777 px.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams((int) (min * 0.72f), (int) (density * 36), WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, android.graphics.PixelFormat.TRANSLUCENT);
                layoutParams.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
                layoutParams.y = (int) (min * 0.17f);
                Object systemService = dpiAccessibilityService.getSystemService("window");
                ((WindowManager) systemService).addView(overlay, layoutParams);
                hudView = overlay;
            } else {
                textView.setText(text);
            }
            unit = UnitValue.INSTANCE;
        } catch (Throwable ignored) {
        }
        // unit is still null only if something above threw, which triggers this Toast fallback.
        if (unit == null) {
            if (lastToast != null) {
                lastToast.cancel();
            }
            Toast fallbackToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            fallbackToast.show();
            lastToast = fallbackToast;
        }
        // The hide is scheduled on both the overlay path and the fallback path.
        mainHandler.postDelayed(hideTask, 1400L);
    }

    public static void hideDpiToast() {
        mainHandler.removeCallbacks(hideTask);
        TextView textView = hudView;
        if (textView != null) {
            // Any failure while removing the view is ignored, so the fields below are still
            // cleared.
            try {
                AccessibilityService accessibilityService = service;
                Object systemService = accessibilityService != null ? accessibilityService.getSystemService("window") : null;
                WindowManager windowManager = systemService instanceof WindowManager ? (WindowManager) systemService : null;
                if (windowManager != null) {
                    windowManager.removeView(textView);
                }
            } catch (Throwable ignored) {
            }
        }
        // Cleared in every case, so the next show builds a fresh overlay.
        hudView = null;
        if (lastToast != null) {
            lastToast.cancel();
        }
        lastToast = null;
    }
}
