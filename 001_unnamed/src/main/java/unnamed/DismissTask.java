/*
 * Closes a UI element chosen by kind. Kinds 0 and 1 set result code 0 on an AccountLinkActivity
 * and finish it. Any other kind dismisses the AlertDialog held in a SessionStore's holder field.
 * Every call returns UnitValue.INSTANCE.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyvevel.autodpi.auth.AccountLinkActivity;


public final class DismissTask implements ResultReceiver {
    public final int kind;
    public final Object target;

    public DismissTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() {
        int actionType = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        Object item = this.target;

        switch (actionType) {
            case 0:
                Activity activity0 = (AccountLinkActivity) item;
                // Result code 0 is Activity.RESULT_CANCELED; it is set before finish so the caller
                // receives it.
                activity0.setResult(0);
                activity0.finish();
                return unit;

            case 1:
                Activity activity1 = (AccountLinkActivity) item;
                activity1.setResult(0);
                activity1.finish();
                return unit;

            default:
                ((AlertDialog) ((SessionStore) item).holder).dismiss();
                return unit;
        }
    }
}
