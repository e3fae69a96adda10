/*
 * Adapts a ResultReceiver to a view click listener, invoking the receiver's call on each click.
 */
package unnamed;

import android.view.View;



/**
 * Every mode calls the action.
 */
public final class ActionClickListener implements View.OnClickListener {
    /**
     * Picks a switch branch in onClick; the shown branches all behave the same, so any int value
     * works.
     */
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
                this.action.call();
                return;
            case 1:
                this.action.call();
                return;
            case 2:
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
