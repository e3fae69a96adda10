package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.cyvevel.autodpi.auth.AuthActivity;

/**
 * Gives the policy dialog's "打开更新页" button its action once the dialog shows: it opens the
 * policy's update page and leaves the (non-cancelable) dialog up; without a page it says so.
 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final CloudPolicy policy;
    public final AlertDialog dialog;
    public final AuthActivity activity;
    public final String text;

    public DialogShowListener(CloudPolicy policy, AlertDialog dialog, AuthActivity activity, String text) {
        this.policy = policy;
        this.dialog = dialog;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onShow(DialogInterface shown) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(policy.updateUrl)));
            } catch (ActivityNotFoundException | NullPointerException e) {
                dialog.setMessage(text + "\n更新页无法打开，请稍后重试。");
            }
        });
    }
}
