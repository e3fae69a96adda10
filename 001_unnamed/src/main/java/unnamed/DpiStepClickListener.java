package unnamed;

import android.content.res.Resources;
import android.widget.EditText;

import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.pack.AppDpiActivity;

/**
 * Kind 1 saves the app (second) with the DPI value and returns the saved record. Kind 4 is a button
 * (second: label and listener) of a MessageDialog (first): dismiss, then the listener. Kinds 0 and 3 step
 * the DPI field (first) by value, kind 0 within 120-640 and kind 3 within the system DPI page's
 * range; unreadable text steps from the app's DPI, else from the system's.
 */
public final class DpiStepClickListener implements ResultReceiver {
    public final int value;
    public final int kind;
    public final Object first;
    public final Object second;

    public DpiStepClickListener(int value, int kind, Object first, Object second) {
        this.value = value;
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public final void perform() {
        call();
    }

    @Override
    public final Object call() {
        if (kind == 4) {
            MessageDialog dialog = (MessageDialog) first;
            dialog.dismiss();
            Object listener = ((Pair) second).second;
            if (listener != null) {
                ((android.content.DialogInterface.OnClickListener) listener).onClick(dialog, value);
            }
            return UnitValue.INSTANCE;
        }
        if (kind == 1) {
            DpiApp saved = DpiApp.withDpi((DpiApp) second, value);
            try {
                ((AppDpiActivity) first).library.saveRecord(saved);
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return saved;
        }
        EditText input = (EditText) first;
        Integer current = NumberParser.parseIntOrNull(input.getText().toString().trim());
        int base = current != null ? current : second instanceof DpiApp ? ((DpiApp) second).dpi
                : Resources.getSystem().getDisplayMetrics().densityDpi;
        int min = 120;
        int max = 640;
        if (kind == 3) {
            // The system DPI page's own range, from the original DPI.
            int original = ((MainActivity) second).settings.originalDpi();
            min = Math.max(120, original / 2);
            max = Math.min(640, original * 3 / 2);
        }
        input.setText(String.valueOf(AppUtils.coerceIn(base + value, min, max)));
        input.setSelection(input.length());
        return UnitValue.INSTANCE;
    }
}
