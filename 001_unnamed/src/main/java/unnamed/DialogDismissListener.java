package unnamed;

import android.content.DialogInterface;

import com.cyvevel.autodpi.auth.AuthActivity;

/** Forgets the activity's policy dialog once it is gone, so the next policy can show a new one. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AuthActivity activity;

    public DialogDismissListener(AuthActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (activity.currentDialog == dialog) {
            activity.currentDialog = null;
        }
    }
}
