/*
 * Implements the same AtomicHelper operations through AtomicReferenceFieldUpdater instances, one
 * per field, all supplied by the constructor. Each cas method loops: compareAndSet is retried
 * while the field still holds the expected value, and the method returns false once another thread
 * has changed it. The Waiter setters use lazySet, an ordered write whose visibility to other
 * threads may be delayed.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class UpdaterAtomicHelper extends AtomicHelper {
   /**
    * Each updater must target its matching field: thread and next on Waiter, and waiters,
    * listeners and value on FutureState. The methods below pass Waiter and FutureState objects
    * straight to them.
    */
   public final AtomicReferenceFieldUpdater threadUpdater;
   public final AtomicReferenceFieldUpdater nextUpdater;
   public final AtomicReferenceFieldUpdater waitersUpdater;
   public final AtomicReferenceFieldUpdater listenersUpdater;
   public final AtomicReferenceFieldUpdater valueUpdater;

   public UpdaterAtomicHelper(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater waitersUpdater, AtomicReferenceFieldUpdater listenersUpdater, AtomicReferenceFieldUpdater valueUpdater) {
      this.threadUpdater = threadUpdater;
      this.nextUpdater = nextUpdater;
      this.waitersUpdater = waitersUpdater;
      this.listenersUpdater = listenersUpdater;
      this.valueUpdater = valueUpdater;
   }

   @Override
   public final boolean casListeners(FutureState future, Listener expect) {
      AtomicReferenceFieldUpdater updater;
      do {
         updater = this.listenersUpdater;
         // On success the listeners field becomes Listener.TOMBSTONE, the same as in the
         // synchronized variant.
         if (updater.compareAndSet(future, expect, Listener.TOMBSTONE)) {
            return true;
         }
      } while (updater.get(future) == expect);
      return false;
   }

   @Override
   public final boolean casValue(FutureState future, Object expect, Object update) {
      AtomicReferenceFieldUpdater updater;
      do {
         updater = this.valueUpdater;
         if (updater.compareAndSet(future, expect, update)) {
            return true;
         }
      } while (updater.get(future) == expect);
      return false;
   }

   @Override
   public final boolean casWaiters(FutureState future, Waiter expect, Waiter update) {
      AtomicReferenceFieldUpdater updater;
      do {
         updater = this.waitersUpdater;
         if (updater.compareAndSet(future, expect, update)) {
            return true;
         }
      } while (updater.get(future) == expect);
      return false;
   }

   @Override
   public final void putNext(Waiter waiter, Waiter next) {
      // lazySet gives an ordered store without a full fence. It is cheaper than set, but other
      // threads may not see the new link at once.
      nextUpdater.lazySet(waiter, next);
   }

   @Override
   public final void putThread(Waiter waiter, Thread thread) {
      // The thread is recorded with the same lazy, ordered write used for putNext.
      threadUpdater.lazySet(waiter, thread);
   }
}
