/*
 * A single click handler shared by several dialogs, where mode picks the action. Modes 0 and 1
 * close the AuthActivity together with everything in its task affinity. Mode 3 only returns it to
 * the account page. Any other value finishes a MainActivity and removes its task.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.cyvevel.autodpi.MainActivity;
import com.cyvevel.autodpi.auth.AuthActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Activity host;
    public final int mode;

    public DialogClickListener(Activity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        Activity host = this.host;
        // host must be the activity type that the chosen mode casts to, otherwise the click throws
        // ClassCastException; the which argument is not used.
        switch (mode) {
            case 0:
                Activity closingActivity = (AuthActivity) host;
                closingActivity.finishAffinity();
                return;
            case 1:
                Activity exitingActivity = (AuthActivity) host;
                exitingActivity.finishAffinity();
                return;
            // Returns to the account page, clears authRequested, and then asks for the device
            // state again.
            case 2:
                AuthActivity authActivity = (AuthActivity) host;
                authActivity.showAccountPage(null);
                authActivity.authRequested = false;
                authActivity.requestAuthTicket();
                return;
            case 3:
                AuthActivity activity = (AuthActivity) host;
                activity.showAccountPage(null);
                return;
            default:
                Activity mainActivity = (MainActivity) host;
                mainActivity.finishAndRemoveTask();
                return;
        }
    }
}
