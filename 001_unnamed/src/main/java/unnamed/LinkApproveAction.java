package unnamed;

import android.view.View;

import com.cyvevel.autodpi.auth.AccountLinkActivity;

/**
 * "一键登录" on AccountLinkActivity: approves the sibling app's ticket with the current session
 * (link approve); AccountLinkResultTask answers the caller with the outcome.
 */
public final class LinkApproveAction implements ResultReceiver {
    public final AccountLinkActivity activity;
    public final String targetAppId;
    public final String ticket;

    public LinkApproveAction(AccountLinkActivity activity, String targetAppId, String ticket) {
        this.activity = activity;
        this.targetAppId = targetAppId;
        this.ticket = ticket;
    }

    @Override
    public Object call() {
        // The button stays disabled while the request runs, so one tap sends one approval.
        if (activity.approveButton.isEnabled()) {
            activity.approveButton.setEnabled(false);
            activity.approveButton.setAlpha(0.55f);
            activity.approveButton.setText("正在授权…");
            activity.statusView.setVisibility(View.GONE);
            activity.repository.enqueue(new AccountLinkResultTask(activity, 2), new LoginTask(activity.repository, targetAppId, ticket, 2));
        }
        return UnitValue.INSTANCE;
    }
}
