/*
 * Runs one of two deferred actions on whatever thread executes it, chosen by kind. Kind 0 delivers
 * a value and payload to a BundledAssetLoader's listener; any other kind shows a DPI label for a
 * context and then releases a waiting CountDownLatch.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.concurrent.CountDownLatch;

public final class DispatchTask3 implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;
    public final Object payload;

    /**
     * value comes before kind in the argument order, so new DispatchTask3(n, 0, ...) means value n
     * with kind 0.
     */
    public DispatchTask3(int value, int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((BundledAssetLoader) this.target).listener.onValue(this.value, this.payload);
                return;
            // Here target must be a ContextWrapper and payload a CountDownLatch, or the casts
            // fail.
            default:
                Context context = (ContextWrapper) this.target;
                CountDownLatch done = (CountDownLatch) this.payload;
                // countDown runs in finally, so a thread waiting on the latch is released even if
                // showDpiLabel throws.
                try {
                    Context appContext = context.getApplicationContext();
                    DpiOverlay.showDpiLabel(appContext, this.value);
                    return;
                } finally {
                    done.countDown();
                }
        }
    }
}
