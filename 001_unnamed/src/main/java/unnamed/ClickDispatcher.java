/*
 * Routes a view click by type: type 0 runs the target as a Runnable, and any other type calls
 * perform() on it as a DpiStepClickListener.
 */
package unnamed;

import android.view.View;


public final class ClickDispatcher implements View.OnClickListener {
    public final int type;
    public final Object target;

    public ClickDispatcher(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // A target of the wrong class fails with ClassCastException when the click
                // happens, not at construction.
                Runnable runnable = (Runnable) this.target;
                runnable.run();
                return;
            default:
                ((DpiStepClickListener) this.target).perform();
                return;
        }
    }
}
