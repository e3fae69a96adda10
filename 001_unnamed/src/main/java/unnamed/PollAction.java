package unnamed;

import com.cyvevel.autodpi.auth.AuthActivity;

/**
 * One-tap sign-in after the sibling app approved the ticket: polls it (device poll) while it is
 * still the activity's ticket. The holder keeps this action so each pending answer posts it again.
 */
public final class PollAction implements Runnable {
    public final AuthActivity activity;
    public final String ticket;
    public final PatternHolder holder;

    public PollAction(AuthActivity activity, String ticket, PatternHolder holder) {
        this.activity = activity;
        this.ticket = ticket;
        this.holder = holder;
    }

    @Override
    public void run() {
        if (AppUtils.areEqual(activity.ticket, ticket)) {
            activity.repository.enqueue(new AuthFlowTask(activity, holder, 2), new AuthFlowTask(activity.repository, ticket, 3));
        }
    }
}
