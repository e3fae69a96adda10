/*
 * Runs the given Runnable on the calling thread's Choreographer at the next display frame,
 * ignoring the frame time.
 */
package unnamed;

import android.view.Choreographer;

public abstract class FrameUtils {
    public static void post(Runnable runnable) {
        Choreographer localChoreographer = Choreographer.getInstance();
        localChoreographer.postFrameCallback(frameTimeNanos -> runnable.run());
    }
}
