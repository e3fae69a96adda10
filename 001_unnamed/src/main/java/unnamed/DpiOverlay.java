/*
 * Shows a short-lived "adjusting · N DPI" label while the density changes. It uses an overlay
 * window owned by the accessibility service when one is set, and a toast otherwise. All state is
 * static and shared: the service, the current overlay view and toast, and one dismiss task on a
 * main-looper handler that removes both 1.4 seconds after the latest call.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevel.autodpi.DpiAccessibilityService;

public abstract class DpiOverlay {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final OverlayDismissTask dismissTask = new OverlayDismissTask();
    public static DpiAccessibilityService service;
    public static TextView overlayView;
    public static Toast toast;

    public static final void showDpiLabel(Context context, int dpi) {
        // Cancelling the pending dismiss first keeps the label up until 1.4 seconds after the last
        // of several rapid calls.
        handler.removeCallbacks(dismissTask);
        String labelText = "正在调整中 · " + dpi + " DPI";
        DpiAccessibilityService serviceRef = service;
        if (serviceRef != null) {
            Object result;
            try {
                TextView labelView = overlayView;
                // The view is built once and afterwards only its text changes, so rapid DPI steps
                // don't stack windows.
                if (labelView == null) {
                    int shortEdge = Math.min(serviceRef.getResources().getDisplayMetrics().widthPixels, serviceRef.getResources().getDisplayMetrics().heightPixels);
                    Configuration config = new Configuration(serviceRef.getResources().getConfiguration());
                    // The label is laid out at a density tied to the screen's short edge rather
                    // than the current DPI, so its size stays steady while the DPI changes; e.g. a
                    // 1080-pixel short edge gives 1080*160/233 = 741 dpi.
                    config.densityDpi = (shortEdge * 160) / 233;
                    Context cfgContext = serviceRef.createConfigurationContext(config);
                    float density = cfgContext.getResources().getDisplayMetrics().density;
                    TextView textView = new TextView(cfgContext);
                    textView.setText(labelText);
                    textView.setTextSize(12.0f);
                    textView.setGravity(17);
                    textView.setTextColor(-1);
                    textView.setMaxLines(1);
                    textView.setIncludeFontPadding(false);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.rgb(25, 38, 48));
                    gradientDrawable.setCornerRadius(6.0f * density);
                    textView.setBackground(gradientDrawable);
                    // Width is 72% of the short edge and height 36 density-scaled units; with a
                    // 1080-pixel short edge that is 777 pixels wide.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) (((float) shortEdge) * 0.72f), (int) (density * 36.0f), 2032, 280, -3);
                    params.gravity = 49;
                    // Offset downward by 17% of the short edge.
                    params.y = (int) (((float) shortEdge) * 0.17f);
                    Object systemService = serviceRef.getSystemService("window");
                    ((WindowManager) systemService).addView(textView, params);
                    overlayView = textView;
                } else {
                    labelView.setText(labelText);
                }
                result = UnitValue.INSTANCE;
            } catch (Throwable error) {
                result = new Failure(error);
            }
            // Any failure while building or adding the overlay falls through to the toast path
            // below.
            if (!(result instanceof Failure)) {
                handler.postDelayed(dismissTask, 1400);
                return;
            }
        }
        // fall back to a toast when the overlay cannot be shown
        Toast toast2 = toast;
        if (toast2 != null) {
            // The older toast is cancelled so only one label is visible at a time.
            toast2.cancel();
        }
        Toast newToast = Toast.makeText(context, labelText, 0);
        newToast.show();
        toast = newToast;
        handler.postDelayed(dismissTask, 1400);
    }

    public static final void dismiss() {
        handler.removeCallbacks(dismissTask);
        TextView labelView = overlayView;
        if (labelView != null) {
            // Errors while removing the view are ignored so the references below are still
            // cleared.
            try {
                AccessibilityService serviceRef = service;
                Object systemService = serviceRef != null ? serviceRef.getSystemService("window") : null;
                ViewManager windowManager = systemService instanceof WindowManager ? (WindowManager) systemService : null;
                if (windowManager != null) {
                    windowManager.removeView(labelView);
                }
            } catch (Throwable error) {
            }
        }
        // Clearing the reference makes the next showDpiLabel build a fresh overlay view.
        overlayView = null;
        Toast toast2 = toast;
        if (toast2 != null) {
            toast2.cancel();
        }
        toast = null;
    }
}
