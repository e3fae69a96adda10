/*
 * Runs a Runnable once on the next display frame through the Choreographer, ignoring the frame
 * time.
 */
package unnamed;

import android.view.Choreographer;

public abstract class FrameCallbacks {
    public static void postOnNextFrame(Runnable runnable) {
        Choreographer.getInstance().postFrameCallback(frameTimeNanos -> runnable.run());
    }
}
