/*
 * Restarts polling once the window regains focus. On gaining focus it schedules the shared task
 * through AppUtils.schedule with zero delay; on losing focus it does nothing.
 */
package unnamed;

import android.os.Handler;
import android.view.ViewTreeObserver;

public final class FocusPoller implements ViewTreeObserver.OnWindowFocusChangeListener {
    public final Handler handler;
    public final PatternHolder task;
    public final MutableFlag activeFlag;

    public FocusPoller(Handler handler, PatternHolder task, MutableFlag activeFlag) {
        this.handler = handler;
        this.task = task;
        this.activeFlag = activeFlag;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            AppUtils.schedule(this.handler, this.task, this.activeFlag, 0L);
        }
    }
}
