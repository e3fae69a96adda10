package unnamed;

import android.widget.EditText;

import com.cyvevel.autodpi.pack.AppDpiActivity;

/**
 * "保存并打开" (mode 0) and "添加到应用盘" (mode 1): save the typed DPI; mode 0 then opens the packed
 * app.
 */
public final class SaveClickListener implements ResultReceiver {
    public final EditText input;
    public final AppDpiActivity activity;
    public final DpiApp record;
    public final int mode;

    public SaveClickListener(EditText input, AppDpiActivity activity, DpiApp record, int mode) {
        this.input = input;
        this.activity = activity;
        this.record = record;
        this.mode = mode;
    }

    @Override
    public final Object call() {
        AppDpiActivity.applyDpi(input, activity, record, mode == 0);
        return UnitValue.INSTANCE;
    }
}
