package unnamed;

import android.view.View;

import com.cyvevel.autodpi.auth.AccountLinkActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

import java.util.Set;

/**
 * Every mode ends by calling the action. Modes 0 to 2 first read a static field and discard the
 * value.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ResultReceiver action;

    public ActionClickListener(ResultReceiver action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Set unmodifiableSet = AccountLinkActivity.ALLOWED_APP_IDS;
                this.action.call();
                return;
            case 1:
                int i = AuthActivity.colorSurface;
                this.action.call();
                return;
            case 2:
                int i2 = AuthActivity.colorSurface;
                this.action.call();
                return;
            case 3:
                this.action.call();
                return;
            default:
                this.action.call();
                return;
        }
    }
}
