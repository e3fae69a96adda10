/*
 * Tracks a view's attachment to its window and drives a focus listener and a polling task from it.
 * On attach it sets a shared flag, increments a shared counter, registers the focus listener and
 * schedules the first poll through AppUtils.schedulePoll. On detach it clears the attach and
 * detach flags, increments the counter again, cancels the poll runnable and removes the focus
 * listener. A callback still marked pending is then completed with false. Every field is a shared
 * holder, so these changes are visible to any other code holding the same objects.
 */
package unnamed;

import android.os.Handler;
import android.view.View;

public final class AttachStateListener implements View.OnAttachStateChangeListener {
   public final MutableFlag attachState;
   public final Counter attachCount;
   public final View view;
   public final FocusPoller focusListener;
   public final Handler handler;
   public final PatternHolder poll;
   public final MutableFlag detachState;
   public final MutableFlag pendingState;
   public final Transformer callback;

   public AttachStateListener(MutableFlag attachState, Counter attachCount, View view, FocusPoller focusListener, Handler handler, PatternHolder
       poll, MutableFlag detachState, MutableFlag pendingState, Transformer callback) {
      this.attachState = attachState;
      this.attachCount = attachCount;
      this.view = view;
      this.focusListener = focusListener;
      this.handler = handler;
      this.poll = poll;
      this.detachState = detachState;
      this.pendingState = pendingState;
      this.callback = callback;
   }

   public void onViewAttachedToWindow(View v) {
      MutableFlag state = attachState;
      // The guard makes a repeated attach a no-op, so the focus listener is not registered twice
      // and a second poll is not scheduled.
      if (!state.active) {
         state.active = true;
         final Counter counter = attachCount;
         // The counter is incremented on both attach and detach, so each transition changes its
         // value.
         counter.value = counter.value + 1;
         view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
         AppUtils.schedulePoll(handler, poll, state, 0L);
      }
   }

   public void onViewDetachedFromWindow(View v) {
      attachState.active = false;
      final Counter counter = attachCount;
      counter.value = counter.value + 1;
      detachState.active = false;
      Object pollTask = poll.value;
      // The poll holder must already hold its task at detach time; an empty holder is sent to
      // throwUninitialized.
      if (pollTask == null) {
         AppUtils.throwUninitialized("poll");
      }

      handler.removeCallbacks((Runnable) pollTask);
      View target = view;
      // ViewTreeObserver throws if it is used after it has died, so the listener is only removed
      // from a live observer.
      if (target.getViewTreeObserver().isAlive()) {
         target.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
      }
      MutableFlag pending = pendingState;
      // The pending flag is cleared before the callback runs, so the false result is delivered at
      // most once per pending request.
      if (pending.active) {
         pending.active = false;
         callback.transform(Boolean.FALSE);
      }
   }
}
